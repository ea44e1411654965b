/* Stand-in for the outside geometry loaders' API (pyroloader): a texture coordinate. */
package pyroloader;

/**
 * An immutable 2D point (texture coordinate) handed to a geometry loader.
 */
public final class PyroPoint2d
  {
  public final double x;
  public final double y;

  public PyroPoint2d(double x, double y)
    {
    this.x = x;
    this.y = y;
    }

  @Override
  public boolean equals(Object o)
    {
    if(!(o instanceof PyroPoint2d))
      return false;
    PyroPoint2d p = (PyroPoint2d)o;
    return x == p.x && y == p.y;
    }

  @Override
  public int hashCode()
    {
    return Double.hashCode(x) * 31 + Double.hashCode(y);
    }
  }
