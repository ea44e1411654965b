/* Stand-in for the thunderheadeng geometry kernel: the common transforms. */
package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;

/** Builds translations, rotations, scales and mirrors. */
public final class TransformUtil
{
	public static final ITransform IDENTITY = new MatrixXform(GeomConstants.IDENTITY4d);
	public static final TransformInfo IDENTITY_INFO = IDENTITY.getInfo();

	private TransformUtil()
	{
	}

	public static ITransform translate(double x, double y, double z)
	{
		return new MatrixXform(Util.translateMat(x, y, z));
	}

	/** Rotation by angle radians about the axis (x, y, z) through the origin. */
	public static ITransform rotate(double x, double y, double z, double angle)
	{
		return new MatrixXform(Util.rotMat(x, y, z, angle));
	}

	public static ITransform scale(double x, double y, double z)
	{
		return new MatrixXform(Util.scaleMat(x, y, z));
	}

	/** Reflection in the plane. */
	public static ITransform mirror(Plane3d plane)
	{
		Plane3d p = new Plane3d(plane).normalize();
		double[] n = { p.x, p.y, p.z };
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++)
				m.setElement(i, j, (i == j ? 1 : 0) - 2 * n[i] * n[j]);
			m.setElement(i, 3, -2 * n[i] * p.w);
		}
		return new MatrixXform(m);
	}
}
