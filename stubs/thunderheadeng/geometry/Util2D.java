/* Stand-in for the thunderheadeng geometry kernel: small 2D helpers. */
package thunderheadeng.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/** 2D helpers; each returns a new object. */
public final class Util2D
{
	private Util2D()
	{
	}

	/** a + t*(b - a). */
	public static Point2d linePoint(Point2d a, Point2d b, double t)
	{
		Point2d p = new Point2d();
		p.interpolate(a, b, t);
		return p;
	}

	public static Vector2d vector(Point2d a, Point2d b)
	{
		return new Vector2d(b.x - a.x, b.y - a.y);
	}

	/** p with each coordinate rounded to a multiple of step (unchanged when step is 0). */
	public static Point2d round(Point2d p, double step)
	{
		if (step <= 0)
			return new Point2d(p);
		return new Point2d(Math.round(p.x / step) * step, Math.round(p.y / step) * step);
	}
}
