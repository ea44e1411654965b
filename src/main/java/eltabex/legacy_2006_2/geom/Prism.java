package eltabex.legacy_2006_2.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A solid of a 2006.2 model's geometry: a flat outline extruded along a vector.
 */
public class Prism implements Serializable
{
	static final long serialVersionUID = 1L;

	private final Point3d[] d_outline;
	private final Vector3d d_extrusion;

	public Prism(Point3d[] outline, Vector3d extrusion)
	{
		// Only the array is copied; the points are shared with the caller.
		d_outline = outline.clone();
		d_extrusion = new Vector3d(extrusion);
	}

	/** @return the prism of a file before version 17 */
	public static Prism fromLegacy(eltabex.legacy_2006_2.legacy.v17.Prism legacy)
	{
		return new Prism(legacy.getOutline(), legacy.getExtrusion());
	}

	public Point3d[] getOutline()
	{
		return d_outline.clone();
	}

	public Vector3d getExtrusion()
	{
		return new Vector3d(d_extrusion);
	}

	/**
	 * @param face which face of the box: 0, 1 the -x and +x faces, 2, 3 -y and +y, 4, 5 -z and +z
	 * @return the face of the box between {@code min} and {@code max}, with its normal outward
	 */
	public static Quad getFaceForBox(Point3d min, Point3d max, int face, PrimProps props)
	{
		// face must be 0 to 5; 6 or more fails on the arrays. Face 5 gives axis z at max.z,
		// corners in x, y order, normal +z; even faces reverse the corners so the normal points to
		// -axis.
		int axis = face / 2;
		boolean high = face % 2 == 1;
		double[] lo = { min.x, min.y, min.z };
		double[] hi = { max.x, max.y, max.z };
		double at = high ? hi[axis] : lo[axis];
		// u and v follow the axis cyclically (x: y, z; y: z, x; z: x, y), which makes the high
		// face's winding point outward.
		int u = (axis + 1) % 3, v = (axis + 2) % 3;
		double[][] uv = { { lo[u], lo[v] }, { hi[u], lo[v] }, { hi[u], hi[v] }, { lo[u], hi[v] } };
		Point3d[] p = new Point3d[4];
		for (int i = 0; i < 4; i++) {
			double[] c = new double[3];
			c[axis] = at;
			c[u] = uv[high ? i : 3 - i][0];
			c[v] = uv[high ? i : 3 - i][1];
			p[i] = new Point3d(c);
		}
		return new Quad(p[0], p[1], p[2], p[3], props);
	}
}
