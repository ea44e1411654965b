/* Stand-in for the thunderheadeng geometry kernel: a 3D line segment. */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The segment from p1 (t = 0) to p2 (t = 1). */
public class LineSeg3D implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final Point3d p1;
	public final Point3d p2;

	public LineSeg3D(Point3d p1, Point3d p2)
	{
		this.p1 = p1;
		this.p2 = p2;
	}

	public Point3d getP1()
	{
		return p1;
	}

	public Point3d getP2()
	{
		return p2;
	}

	/** p1 + t*(p2 - p1). */
	public Point3d get(double t)
	{
		return Util3D.linePoint(p1, getDir(), t);
	}

	public double length()
	{
		return p1.distance(p2);
	}

	/** p2 - p1. */
	public Vector3d getDir()
	{
		return Util3D.vector(p1, p2);
	}

	public Vector3d getDirN()
	{
		return Util3D.vectorN(p1, p2);
	}

	@Override
	public String toString()
	{
		return "LineSeg3D[" + p1 + " - " + p2 + "]";
	}
}
