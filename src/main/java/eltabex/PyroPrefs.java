/*
 * Holds the application's named preferences as static TypedProp descriptors (a key plus a default)
 * and offers static helpers that read and write them through the store returned by
 * EltaBex.getApp().getPrefs(). Several defaults are built from
 * Application.getApp().getInstallDir() while the class initializes, so the application object must
 * exist before this class is first used. Tool locations use a second scheme of string keys built
 * from a version, the process bitness and a suffix, and setFDSLoc stores only values that differ
 * from the defaults in s_fdsLocPrefs. Values with units are kept as plain doubles in a fixed unit,
 * and props marked for safe mode are gathered by reflection.
 */
package eltabex;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import eltabex.unitsystem.SIUS;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

public class PyroPrefs {
	public static final TypedProp<Boolean> PREF_CHECKLATEST  = new TypedProp<Boolean>("CheckLatest",true);
	/**
	 * The default comes from defDatabase() and is computed once, when the class is initialized.
	 */
	public static final TypedProp<String>PREF_LASTLIBRARY = new TypedProp<String>("LastLib",defDatabase());
	public static final TypedProp<Boolean>PREF_FDSPARALLEL_USEMPI = new TypedProp<Boolean>("FDSParallelUseMpi",true);
	public static final TypedProp<String>PREF_FDSCOMPABILITY = new TypedProp<String>("FDS.Compability",Version.FDS_DESIGN.toString());
	public static final TypedProp<String>PREF_MPOVLOCATION = new TypedProp<String>("MPOVLocation","C:\\Documents and Settings\\someuser\\My Documents\\megapov-1.2.1-windows\\bin\\megapov.exe");
	/**
	 * The default resolves to <installDir>/dxf2fds/DXF2FDS.exe using the platform separator, and
	 * is fixed when the class loads.
	 */
	public static final TypedProp<String>PREF_DXFLOCATION=new TypedProp<String>("DXFLocation",Application.getApp().getInstallDir()+File.separator+"dxf2fds"+File.separator+"DXF2FDS.exe");
	public static final TypedProp<Boolean>PREF_RUNSV = new TypedProp<Boolean>("RunSV",true);
	public static final TypedProp<Boolean>PREF_CUT_HOLES = new TypedProp<Boolean>("Display.cutHoles",true);
	public static final TypedProp<Boolean>PREF_USEAUTOSAVE = new TypedProp<Boolean>("UseAutosave",true);
	public static final TypedProp<Boolean>PREF_CREATE_BACKUP_ON_OPEN = new TypedProp<Boolean>("CreateBackupOnOpen",true);
	/**
	 * The default period is converted to minutes once, in the UDProp constructor. The store holds
	 * a bare double in minutes, so reads go through getUnitDouble and writes through set(UDProp,
	 * UnitDouble, boolean) to keep the unit right.
	 */
	public static final UDProp PREF_AUTOSAVE_INTERVAL = new UDProp("AutosaveInterval",ModelBackup.DEF_AUTOSAVE_PERIOD,NonSI.MINUTE);
	public static final TypedProp<Boolean>AUTOSAVE_ON_RUN_FDS=new TypedProp<Boolean>("AutosaveOnRunFDS",false);
	public static final TypedProp<Boolean>PREF_RECORD_PREVIEW = new TypedProp<Boolean>("EnableRecordPreview",true);
	public static final TypedProp<Integer>PREF_CLUSTER_NUMHOSTS = new TypedProp<Integer>("NumHosts",0);
    /**
     * SafeModeProp carries a second value besides the default. For these three display props both
     * are false, and getSafeModeProps finds them because they are public static fields.
     */
    public static final TypedProp<Boolean>  PREF_DRAWCOLORBUFFER= new SafeModeProp<Boolean>("EnableColorBufferDrawing",false,false);
    public static final TypedProp<Boolean>  PREF_DRAWDEPTHBUFFER       = new SafeModeProp<Boolean>("EnableDepthBufferDrawing",false,false );
	public static final TypedProp<Boolean>  PREF_USEVERTEXBUFFERS            = new SafeModeProp<Boolean>("UseVertexBuffers",false,false);
	public static final TypedProp<Boolean> ShowGridProp = new TypedProp<Boolean>("3D.showGrid" , true );
	public static final TypedProp<Boolean> ShowBoundaryProp = new TypedProp<Boolean>("3D.showBoundary" , true );
	public static final TypedProp<Boolean> ShowBoundaryLinesProp = new TypedProp<Boolean>("3D.showBoundaryLines" , false );
	public static final TypedProp<Boolean> UseSVNavProp = new TypedProp<Boolean>("3D.useSVNav" , false );
	public static final TypedProp<Double> DefaultSnapSpacing = new TypedProp<Double>("FPE.snap.defaultSpacing" , 1.0 );
	public static final TypedProp<Boolean> ShowSystemMouseProp = new TypedProp<Boolean>("FPE.mouse.showSystem" , true );
	public static final TypedProp<Boolean> ShowGuidesProp = new TypedProp<Boolean>("FPE.mouse.showGuides" , true );
	public static final TypedProp<Boolean> ShowOriginProp = new TypedProp<Boolean>("FPE.showOrigin" , true );
	public static final TypedProp<Boolean> ShowAppearancesProp2D = new TypedProp<Boolean>("FPE.showTextures" , true );
	public static final TypedProp<Boolean> ShowAppearancesProp3D = new TypedProp<Boolean>("3D.showTextures" , true );
	public static final TypedProp<Boolean> ShowOutlinesProp2D = new TypedProp<Boolean>("FPE.showOutlines" , true );
	public static final TypedProp<Boolean> ShowOutlinesProp3D = new TypedProp<Boolean>("3D.showOutlines" , true );
	public static final TypedProp<Boolean> DrawWireframeProp2D = new TypedProp<Boolean>("FPE.drawWireframe" , false );
	public static final TypedProp<Boolean> DrawWireframeProp3D = new TypedProp<Boolean>("3D.drawWireframe" , false );
	public static final TypedProp<Boolean> UseSmoothLightingProp2D = new TypedProp<Boolean>("FPE.useSmoothLighting" , false);
	public static final TypedProp<Boolean> UseSmoothLightingProp3D = new TypedProp<Boolean>("3D.useSmoothLighting" , true);
	public static final TypedProp<Float> RECORD_VIEW_FONTSIZE			= new TypedProp<Float>("RecordViewFontsize", 12.0f);
	public static final TypedProp<Boolean> SYNTAX_HIGHLIGHT_ENABLE			= new TypedProp<Boolean>("SyntaxHighlightEnable", Boolean.TRUE);
	public static final TypedProp<Integer> SYNTAX_HIGHLIGHT_OBSTHOLELIMIT			= new TypedProp<Integer>("SyntaxHighlightObstHoleLimit", 4000 );
	public static final TypedProp<Boolean> SMVPREF_USEGE1			= new TypedProp<Boolean>("InitSmokeViewGE1", Boolean.FALSE);
	public static final TypedProp<Boolean> SMVPREF_MESHBOUNDS		= new TypedProp<Boolean>("WriteGE1Meshes", Boolean.TRUE);

	/**
	 * Every dialog size prop defaults to -1 until a size has been stored.
	 */
	public static final TypedProp<Integer> LastSlcfDlgSizeX= new TypedProp<Integer>( "Dialog.size.x.slcf", -1 );
	public static final TypedProp<Integer> LastSlcfDlgSizeY= new TypedProp<Integer>( "Dialog.size.y.slcf", -1 );
	public static final TypedProp<Integer> LastPl3dDlgSizeX= new TypedProp<Integer>( "Dialog.size.x.pl3d", -1 );
	public static final TypedProp<Integer> LastPl3dDlgSizeY= new TypedProp<Integer>( "Dialog.size.y.pl3d", -1 );
	public static final TypedProp<Integer> LastBndfDlgSizeX= new TypedProp<Integer>( "Dialog.size.x.bndf", -1 );
	public static final TypedProp<Integer> LastBndfDlgSizeY= new TypedProp<Integer>( "Dialog.size.y.bndf", -1 );
	public static final TypedProp<Integer> LastIsofDlgSizeX= new TypedProp<Integer>( "Dialog.size.x.isof", -1 );
	public static final TypedProp<Integer> LastIsofDlgSizeY= new TypedProp<Integer>( "Dialog.size.y.isof", -1 );
	public static final TypedProp<Integer> LastRampDlgSizeX= new TypedProp<Integer>( "Dialog.size.x.ramp", -1 );
	public static final TypedProp<Integer> LastRampDlgSizeY= new TypedProp<Integer>( "Dialog.size.y.ramp", -1 );
	public static final TypedProp<Integer> LastManageFloorsDlgSizeX = new TypedProp<Integer>("Dialog.size.x.manageFloors" , -1 );
	public static final TypedProp<Integer> LastManageFloorsDlgSizeY = new TypedProp<Integer>("Dialog.size.y.manageFloors" , -1 );
	/**
	 * FDSFormatProp holds one of these three codes. Only the general code has a precision prop;
	 * the aligned code has decimals and width props.
	 */
	public static final int FDSFORMAT_SCIENTIFIC = 0;
	public static final int FDSFORMAT_ALIGNED    = 1;
	public static final int FDSFORMAT_GENERAL    = 2;
	/**
	 * The default is FDSFORMAT_GENERAL (2), which goes with a precision of 6. Choosing
	 * FDSFORMAT_ALIGNED (1) goes with 2 decimals in a width of 10 by default.
	 */
	public static final TypedProp<Integer> FDSFormatProp = new TypedProp<Integer>("FDS.format" , FDSFORMAT_GENERAL);
	public static final TypedProp<Integer> FDSFormatGenPrecision = new TypedProp<Integer>("FDS.format.general.precision" , 6);
	public static final TypedProp<Integer> FDSFormatAlignedDec = new TypedProp<Integer>("FDS.format.aligned.numDecimals" , 2);
	public static final TypedProp<Integer> FDSFormatAlignedWidth = new TypedProp<Integer>("FDS.format.aligned.width" , 10);
	/**
	 * The default is the name reported by the SI unit system singleton.
	 */
	public static final TypedProp<String> UnitSystemProp = new TypedProp<String>("EltaBex.UnitSystem" ,
																				 SIUS.getInstance().getSystemName());
	public static final TypedProp<String> LicenseDirProp = new TypedProp<String>("EltaBex.licenseDir", defLicenseDir());
	public static final TypedProp<String> LicenseServerProp = new TypedProp<String>("EltaBex.licenseServer" , "");
	/**
	 * The default is the "fds" folder under the install directory.
	 */
	public static final TypedProp<String> LastFDSDatabaseDirProp = new TypedProp<String>("File.lastDir.FDSDatabase" ,
																						Application.getApp().getInstallDir()+
																						File.separator+
																						"fds");
	public static final TypedProp<Integer> LastScreenShotWidth           = new TypedProp<Integer>("File.screenShot.width",1024);
	public static final TypedProp<Integer> LastScreenShotHeight           = new TypedProp<Integer>("File.screenShot.height",768);
	public static final TypedProp<Boolean> LastScreenShotPyroButton           = new TypedProp<Boolean>("File.screenShot.pyroButton",true);
	public static final TypedProp<Boolean> POVScreenShotAntiAlias           = new TypedProp<Boolean>("File.screenShot.AntiAlias",true);
	public static final TypedProp<Boolean> POVScreenShotShadows             = new TypedProp<Boolean>("File.screenShot.Shadows",true);
	public static final TypedProp<Boolean> POVScreenShotPOVFile             = new TypedProp<Boolean>("File.screenShot.POVFile",false);
	public static final  TypedProp<String> VIDEO_ADAPTER       = new TypedProp<String>("System.videoAdapter","");
	
	/**
	 * These are key suffixes, not full preference names. fdsKey prefixes them with the version and
	 * bitness, and only FDS_SINGLE, FDS_RUNFDS, FDS_MPIEXEC and FDS_SMOKEVIEW have default
	 * locations in s_fdsLocPrefs.
	 */
	public static final String FDS_SINGLE = "location";
	public static final String FDS_OPENMP = "openMPLocation" ;
	public static final String FDS_RUNFDS = "runFDSLocation";
	public static final String FDS_MPIEXEC = "mpiExecLocation";
	public static final String FDS_SMOKEVIEW = "sv.location";
	public static final String FDS_SMPDPORT = "SMPDPort";
	public static final String FDS_CLUSTERPORT = "clusterPort";
	
	/**
	 * Builds an absolute path under <installDir>/fds. For example, fds("fds.exe") gives
	 * <installDir>/fds/fds.exe.
	 */
	private static String fds(String fileName){
		File f = new File(Application.getApp().getInstallDir(),"fds");
		f = new File(f,fileName);
		return f.getAbsolutePath();
	}
	
	/**
	 * Produces <installDir><separator>property_library.fds.
	 */
	private static String defDatabase(){
		String database="property_library.fds";
		String installDir=Application.getApp().getInstallDir();
		StringBuffer buf=new StringBuffer(installDir);
		buf.append(File.separator);
		buf.append(database);
		database=buf.toString();
		// Every "/" is replaced by File.separator; replace treats both as plain text, so the
		// single backslash used on Windows is copied as is.
		return database.replace("/",File.separator);
	}
	
	/**
	 * Builds a path from the ALLUSERSPROFILE environment variable followed by Application Data,
	 * EltaBex and license, joined with the platform separator.
	 */
	private static String defLicenseDir(){
		String dir = "";
		String slash=File.separator;
		String allProf=System.getenv("ALLUSERSPROFILE");
		dir+= allProf+slash+"Application Data"+slash+
				   "EltaBex"+slash+"license";
		
		return dir;
	}

	/**
	 * Every getter and setter below goes through this store, so it must not be called before
	 * EltaBex.getApp() returns the running application.
	 */
	public static TeciProps instance() {
		return EltaBex.getApp().getPrefs() ;
	}

	public static double getDouble(TypedProp<Double> value) {
		return instance().getDouble( value ) ;
	}
	
	/**
	 * Wraps the stored bare double in the prop's fixed unit. For the autosave interval, a stored
	 * 2.0 comes back as 2 minutes.
	 */
	public static UnitDouble getUnitDouble(UDProp value) {
		return new UnitDouble(instance().getDouble(value),value.d_storeUnit) ;
	}

	public static float getFloat(TypedProp<Float> value) {
		return instance().getFloat( value) ;
	}
	public static String getString(TypedProp<String> value){
		return instance().getString(value);
	}
	
	public static int getInt(TypedProp<Integer> value){
		return instance().getInt(value);
	}

	public static boolean getBoolean(TypedProp<Boolean> value){
		return instance().getBoolean(value);
	}
	
	/**
	 * The value changes in the in-memory store right away. It is written out through
	 * superSavePreferences only when saveNow is true; otherwise it waits for a later save.
	 */
	public static <T> void set(TypedProp<T> value, T newValue, boolean saveNow ) {
		final EltaBex app = EltaBex.getApp() ;
		app.getPrefs().set(value, newValue);
		if(saveNow) {
			app.superSavePreferences(); 
		}
	}

	/**
	 * Converts the value into the prop's store unit before handing it to the generic setter, where
	 * it autoboxes as Double. For example, 120 seconds written to PREF_AUTOSAVE_INTERVAL is stored
	 * as 2.0.
	 */
	public static void set(UDProp value, UnitDouble v, boolean saveNow)
	{
		final double dval = v.getValue(value.d_storeUnit) ;
		set( value , dval , saveNow) ;
	}
	
	/**
	 * The store unit is fixed at construction and is shared by the default, every read and every
	 * write. Changing it would make earlier saved numbers be read in the new unit.
	 */
	private static class UDProp extends TypedProp<Double> {
		public final Unit d_storeUnit ;
		public UDProp(String name, UnitDouble def, Unit storeUnit)
		{
			super(name, def.getValue(storeUnit)) ;
			d_storeUnit = storeUnit ;
		}
	}
	
	public static class SafeModeProp<T> extends TypedProp<T>
	{
		public final T safeVal ;
		public SafeModeProp(String name, T def, T safeVal)
		{
			super(name, def) ;
			this.safeVal = safeVal ;
		}
	}

	/**
	 * Class.getFields returns only public fields, so a SafeModeProp must be declared public to
	 * appear in this list. All public fields here are static, which lets f.get(null) read them.
	 */
	public static List<SafeModeProp> getSafeModeProps()
	{
		final List<SafeModeProp> list = new ArrayList<SafeModeProp>() ;
		try {
			final Field[] fields = PyroPrefs.class.getFields() ;
			for(Field f : fields) {
				final Object p = f.get(null) ;
				if(p instanceof SafeModeProp) {
					list.add((SafeModeProp)p) ;
				}
			}
		} catch ( Exception e ) {
			// If reflection fails, the stack trace is printed and the props gathered up to that
			// point are returned.
			e.printStackTrace();
		}
		return list ;
	}
	
	/** user should call updateLastVersion to indicate they've learned the latest
	 * current version we're running and will have that returned when they query
	 * this next time
	 */
	public static String getLastVersion() {
		// The 64-bit and 32-bit processes keep separate keys. Before updateLastVersion has ever
		// run, the fallback equals the constant it writes, so both return the same value.
		String pref = EltaBex.is64Bit() ? "LastVersion.64" 
										: "LastVersion.32" ;
		return instance().getString( pref, "2017.1.0209" );
	}
	public static void updateLastVersion() {
		String pref = EltaBex.is64Bit() ? "LastVersion.64" : "LastVersion.32" ;
		instance().set( pref, "2017.1.0209" );
	}
	
	/**
	 * Reads whichever of the two props matches the bitness of the running process.
	 */
	private static String getToolPref( TypedProp<String> pref32, TypedProp<String> pref64 )
	{
		return getString( getToolPrefKey( pref32 , pref64 ));
	}
	
	private static <T> TypedProp<T> getToolPrefKey( TypedProp<T> pref32, TypedProp<T> pref64 ) {
		return EltaBex.is64Bit() ? pref64 : pref32 ;
	}

	/** get the fds location preference
	 */
	public static String getFDSLocation() {
		// Like the three getters below, this falls back to the default location when nothing has
		// been stored.
		return getFDSLoc( FDS_SINGLE , true) ;
	}
	public static String getRunFDSLocation() {
		return getFDSLoc( FDS_RUNFDS , true ) ;
	}
	public static String getMPIExecLocation() {
		return getFDSLoc( FDS_MPIEXEC , true ) ;
	}
	public static String getSmokeviewLocation() {
		return getFDSLoc( FDS_SMOKEVIEW , true ) ;
	}
	/**
	 * Uses the same version constant that the default map is keyed with, so defaults can be found
	 * for these keys.
	 */
	public static String getFDSLoc(String key, boolean useDefault) {
		return getFDSLoc( "2017.1.0209" , key , useDefault ) ;
	}

	/**
	 * get the fds location for the specified product version
	 */
	public static String getFDSLoc(String version, String key, boolean useDefault) {
		// Keys look like "EltaBex_<version>.FDS.64.location"; the bitness of the running process
		// selects which half is read.
		final String pref = fdsKey(version,key, EltaBex.is64Bit()) ;
		// A null fallback distinguishes "never stored" from any stored string.
		String v = instance().getString(pref,null) ;
		// Defaults exist only for the current version constant and the four suffixes in
		// s_fdsLocPrefs. For any other version or suffix the result stays null, and with
		// assertions enabled the assert throws.
		if(v==null && useDefault) {
			v = s_fdsLocPrefs.get(pref) ;
			assert v != null;
		}
		return v ;
	}

	/**
	 * Writes under the current version constant, the same one the getters read.
	 */
	public static void setFDSLoc(String key, String loc) {
		setFDSLoc( "2017.1.0209", key , loc ) ;
	}
	public static void setFDSLoc(String version, String key, String loc)
	{
		final String pref = fdsKey(version,key,EltaBex.is64Bit()) ;
		// Passing null, or a location equal to the default, removes the key so that getFDSLoc
		// falls back to the map. For example, setting FDS_SINGLE to fds("fds.exe") deletes the
		// entry rather than storing it.
		if(loc == null || loc.equals(s_fdsLocPrefs.get(pref))) {
			instance().remove(pref) ;
		} else {
			instance().set(pref, loc) ;
		}
	}

	// private helpers to build FDS pref:
	private static String fdsKey(String key, boolean b) {
		// Only the static block calls this, to build the map keys with the current version
		// constant.
		return fdsKey("2017.1.0209", key, b ) ;
	}
	/**
	 * For example, version V, key "location" and b=true give "EltaBex_V.FDS.64.location".
	 */
	private static String fdsKey(String version, String key, boolean b) {
		String bitStr = b ? "64" : "32" ;
		return "EltaBex_"+version+".FDS."+bitStr+"."+key ;
	}
	
	/** these are the default tool locations for 32 and 64 bit; only a location
	 * that does *not* match its default is stored in the preferences */
	private static final Map<String,String> s_fdsLocPrefs = new HashMap<String,String>() ;
	static {
		// The 32-bit and 64-bit keys share the same default path, and each of the four suffixes
		// gets both.
		s_fdsLocPrefs.put(fdsKey(FDS_SINGLE,false), fds("fds.exe")) ;
		s_fdsLocPrefs.put(fdsKey(FDS_SINGLE,true),  fds("fds.exe")) ;
		s_fdsLocPrefs.put(fdsKey(FDS_RUNFDS,false), fds("runfds.exe")) ;
		s_fdsLocPrefs.put(fdsKey(FDS_RUNFDS,true),  fds("runfds.exe")) ;
		s_fdsLocPrefs.put(fdsKey(FDS_MPIEXEC,false), fds("mpiexec.exe")) ;
		s_fdsLocPrefs.put(fdsKey(FDS_MPIEXEC,true),  fds("mpiexec.exe")) ;
		s_fdsLocPrefs.put(fdsKey(FDS_SMOKEVIEW,false), fds("smokeview.exe")) ;
		s_fdsLocPrefs.put(fdsKey(FDS_SMOKEVIEW,true),  fds("smokeview.exe")) ;
	}

}
