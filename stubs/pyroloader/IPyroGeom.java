/* Stand-in for the outside geometry loaders' API (pyroloader): a simplified geometry. */
package pyroloader;

import java.util.Collection;

/**
 * A geometry reduced to one of the types a loader reads.
 */
public interface IPyroGeom
  {
  /** 0 unknown, 1 group, 2 transformed, 3 mesh, 4 box, 5 polygon, 6 polyline, 7 point. */
  int getType();

  PyroPoint3d[] getBoundingBox();

  int getNumPrims();

  Collection<? extends IPyroGeom> getChildren();

  IPyroGeom getBaseGeom();

  double[] getTransform();

  int getSubType();

  PyroPoint3d[] getVerts();

  int[] getIndices();

  PyroPoint3d[] getCorners();

  short getFaceSwizzle();

  PyroPoint3d[][] getLoops();

  PyroPoint3d[] getPoints();

  PyroPoint3d getLocation();
  }
