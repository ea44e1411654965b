/*
 * Provides one shared license manager for the product, created lazily with a fixed product name,
 * license text and version, and reports the version of the product license.
 */
package eltabex;

import java.util.Collections;

import thunderheadeng.license3.LicenseManager;

public class EltaBexLM extends LicenseManager {
    private static EltaBexLM d_instance = null;

    public static String MPI_CLUSTER = "eltabex-mpi-cluster";

    private EltaBexLM() {
        // create
        super("EltaBex",
              "<LICENSE theng rlm_roam 1.0 permanent uncounted hostid=ANY sig=\"LICENSE_SIGNATURE_PLACEHOLDER\">",
              "2017.02",
              Collections.EMPTY_LIST);
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized EltaBexLM getInstance() {
        if (d_instance==null)
            d_instance = new EltaBexLM();
        return d_instance;
    }

    /** Returns the version of the product license */
    public String getLicenseVersion() {
        return super.getProductLicense().getVersion();
    }
}
