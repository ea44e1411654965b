package eltabex;

/**
 * EltaBex versioning information.
 */
public class Version {
    /**
     * The application revision.
     */
    public static final String REVISION = "2017.1.0209";
    
    /**
     * This is kept separate from REVISION and uses only year and month.
     */
    public static final String LM_VERSION = "2017.02";
    
    /**
     * The FDS version that the app is designed for.
     */
    public static final FDSVersion FDS_DESIGN = FDSVersion.V6_5_3;
    
    public static final String APP_NAME = "EltaBex";
    /**
     * This is built at class initialization from the constants above, for example "EltaBex -
     * Version 2017.1.0209".
     */
    public static final String FULL_APP_NAME = APP_NAME + " - Version " + REVISION;
}
