/* Stand-in for the outside geometry loaders' API (pyroloader): a node of a geometry graph. */
package pyroloader;

import java.util.List;
import java.util.Map;

/**
 * A node of a geometry graph: a local transform, a geometry, per-vertex elements and children.
 */
public interface IPyroGeomNode
  {
  /** A kind of per-vertex element and the type of its values. */
  final class Elem<T>
    {
    public final Class<T> type;

    private Elem(Class<T> type)
      {
      this.type = type;
      }
    }

  Elem<PyroPoint2d> UV = new Elem<>(PyroPoint2d.class);
  Elem<Boolean> CCW = new Elem<>(Boolean.class);
  Elem<PyroPoint3d> NORMAL = new Elem<>(PyroPoint3d.class);
  Elem<Boolean> CREASE = new Elem<>(Boolean.class);

  double[] getTransform();

  IPyroGeom getGeom();

  <T> T[][] getElements(double[] xform, Elem<T> desc, List<IPyroPrimProps> props);

  Map<String, PyroPoint2d[][]> getUVElements(double[] xform, List<IPyroPrimProps> props);

  IPyroGeomNode[] getChildren();
  }
