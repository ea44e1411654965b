/* Stand-in for the outside geometry loaders' API (pyroloader): a point in model space. */
package pyroloader;

/**
 * An immutable 3D point handed to a geometry loader.
 */
public final class PyroPoint3d
  {
  public final double x;
  public final double y;
  public final double z;

  public PyroPoint3d(double x, double y, double z)
    {
    this.x = x;
    this.y = y;
    this.z = z;
    }

  @Override
  public boolean equals(Object o)
    {
    if(!(o instanceof PyroPoint3d))
      return false;
    PyroPoint3d p = (PyroPoint3d)o;
    return x == p.x && y == p.y && z == p.z;
    }

  @Override
  public int hashCode()
    {
    return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }
  }
