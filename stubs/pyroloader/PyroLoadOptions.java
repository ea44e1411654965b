/* Stand-in for the outside geometry loaders' API (pyroloader): the options a loader passes in. */
package pyroloader;

import java.awt.Frame;
import java.io.File;

/**
 * Options a geometry loader gives the data store when it asks for a model to be read.
 */
public class PyroLoadOptions
  {
  private final String d_appName;
  private final File d_installDir;
  private final Frame d_activeFrame;
  private final boolean d_cutHoles;
  private final boolean d_includeDisabled;
  private final int[] d_supportedGeomTypes;

  /**
   * @param supportedGeomTypes the geometry type codes (see {@link IPyroGeom#getType()}) the loader reads
   */
  public PyroLoadOptions(String appName, File installDir, Frame activeFrame, boolean cutHoles, boolean includeDisabled, int... supportedGeomTypes)
    {
    d_appName = appName;
    d_installDir = installDir;
    d_activeFrame = activeFrame;
    d_cutHoles = cutHoles;
    d_includeDisabled = includeDisabled;
    d_supportedGeomTypes = supportedGeomTypes;
    }

  public String getAppName()
    {
    return d_appName;
    }

  public File getInstallDir()
    {
    return d_installDir;
    }

  public Frame getActiveFrame()
    {
    return d_activeFrame;
    }

  public boolean cutHoles()
    {
    return d_cutHoles;
    }

  public boolean includeDisabled()
    {
    return d_includeDisabled;
    }

  public int[] getSupportedGeomTypes()
    {
    return d_supportedGeomTypes;
    }
  }
