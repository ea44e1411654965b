/*
 * Stand-in for the thunderheadeng licence server client. It contacts no server, makes no key and
 * reads nothing from the licence string it is given: every request is refused.
 */
package thunderheadeng.license3;

import java.util.List;

/**
 * Licence manager that refuses every request: no product licence, no feature, nothing checked out.
 */
public class LicenseManager
  {
  /** A product licence held by the manager. */
  public interface ProductLicense
    {
    String getVersion();
    }

  /**
   * @param product the product's name
   * @param license the embedded licence string, which is ignored
   * @param version the product's version
   * @param features the features the product may ask for
   */
  public LicenseManager(String product, String license, String version, List<?> features)
    {
    }

  /** Returns the product licence checked out: always null, since every request is refused. */
  public ProductLicense getProductLicense()
    {
    return null;
    }

  /** Releases the licences checked out: there are none. */
  public void closeLM()
    {
    }
  }
