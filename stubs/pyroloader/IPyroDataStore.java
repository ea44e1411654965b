/* Stand-in for the outside geometry loaders' API (pyroloader): the model store a loader reads. */
package pyroloader;

import java.util.Collection;

/**
 * The store a geometry loader reads a model's geometry objects from.
 */
public interface IPyroDataStore
  {
  String getEltaBexRevision();

  Collection<IPyroGeomSrc> getGeomObjs();
  }
