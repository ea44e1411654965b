/* Stand-in for a host program of the loader API (pyroloader): it loads a model through EltaBex's data store, as a host does. */
package pyroloader;

import eltabex.io.extloader.DataStore;

/**
 * Reads the .psm or .fds file named on the command line into a {@link DataStore} and prints what
 * the store hands a host: its summary, its geometry objects (type, name, bounds, primitives,
 * surfaces) and its surfaces.
 */
public final class LoaderHost
  {
  public static void main(String[] args) throws Exception
    {
    DataStore store = new DataStore();
    PyroLoadOptions options = new PyroLoadOptions("EltaBex", null, null, true, false, 1, 2, 3, 4, 5, 6, 7);
    if(args[0].toLowerCase().endsWith(".psm"))
      store.readEltaBex(args[0], options);
    else
      store.readFDS(args[0], options);
    System.out.println("EltaBex " + store.getEltaBexRevision());
    store.printSummary(System.out);
    for(IPyroGeomSrc src : store.getGeomObjs())
      print(src, "");
    for(IPyroSurface surf : store.getSurfaces())
      System.out.println("surface " + surf.getName() + " " + surf.getColor());
    System.exit(0);
    }

  private static void print(IPyroGeomSrc src, String indent)
    {
    PyroPoint3d[] box = src.getGeom().getBoundingBox();
    StringBuilder surfs = new StringBuilder();
    for(IPyroSurface s : src.getSurfaces())
      surfs.append(' ').append(s.getName());
    System.out.printf("%sgeometry type %d '%s' from (%g, %g, %g) to (%g, %g, %g), %d primitives, surfaces:%s%n", indent,
        src.getType(), src.getName(), box[0].x, box[0].y, box[0].z, box[1].x, box[1].y, box[1].z, src.getGeom().getNumPrims(), surfs);
    if(src.getChildren() != null)
      for(IPyroGeomSrc child : src.getChildren())
        print(child, indent + "  ");
    }
  }
