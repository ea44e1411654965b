/* Stand-in for the thunderheadeng geometry kernel: matrices, plane frames and parameter clamping. */
package thunderheadeng.geometry;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** Matrix builders and small numeric helpers. */
public final class Util
{
	private Util()
	{
	}

	/** Rotation by angle radians about the axis (x, y, z) through the origin. */
	public static Matrix4d rotMat(double x, double y, double z, double angle)
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		double len = Math.sqrt(x * x + y * y + z * z);
		if (len > 0)
			m.set(new AxisAngle4d(x / len, y / len, z / len, angle));
		// quarter turns come out exact rather than off by rounding
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++) {
				double v = m.getElement(i, j), r = Math.rint(v);
				if (Math.abs(v - r) < 1e-15)
					m.setElement(i, j, r);
			}
		return m;
	}

	public static Matrix4d translateMat(double x, double y, double z)
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setTranslation(new Vector3d(x, y, z));
		return m;
	}

	public static Matrix4d scaleMat(double x, double y, double z)
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.m00 = x;
		m.m11 = y;
		m.m22 = z;
		return m;
	}

	public static int getClosestAxis(Tuple3d v)
	{
		return Util3D.getClosestAxis(v);
	}

	public static double clampT(double t, double min, double max)
	{
		return Math.max(min, Math.min(max, t));
	}

	/** t clamped to [min, max] when it lies within tol of that range, else NaN. */
	public static double clampTIfValid(double t, double min, double max, double tol)
	{
		if (t < min - tol || t > max + tol)
			return Double.NaN;
		return clampT(t, min, max);
	}

	/**
	 * Frames for a plane: toPlane maps the plane onto z = 0 (its normal onto +z), fromPlane maps
	 * back.
	 */
	public static void getPlaneTransforms(Plane3d plane, Matrix4d toPlane, Matrix4d fromPlane)
	{
		Vector3d n = plane.getNormal();
		n.normalize();
		Vector3d u = Util3D.cross(Math.abs(n.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0), n);
		u.normalize();
		Vector3d v = Util3D.cross(n, u);
		Vector3d o = new Vector3d(plane.getPointOnPlane());
		fromPlane.setIdentity();
		fromPlane.setColumn(0, u.x, u.y, u.z, 0);
		fromPlane.setColumn(1, v.x, v.y, v.z, 0);
		fromPlane.setColumn(2, n.x, n.y, n.z, 0);
		fromPlane.setColumn(3, o.x, o.y, o.z, 1);
		toPlane.invert(fromPlane);
	}
}
