package eltabex.legacy_2006_2.geom;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.thunderheadeng.scene3d.Point3D;

/**
 * The drawing of objects of a 2006.2 model: the primitives they add, and the length unit of
 * model geometry.
 */
public class Geometry
{
	/** The unit of the coordinates of model geometry. */
	public static final Unit GEOM_LENGTH_UNIT = SI.METER;

	public static final Vector3d VEC3D_XPOS = new Vector3d(1, 0, 0), VEC3D_XNEG = new Vector3d(-1, 0, 0),
		VEC3D_YPOS = new Vector3d(0, 1, 0), VEC3D_YNEG = new Vector3d(0, -1, 0), VEC3D_ZPOS = new Vector3d(0, 0, 1),
		VEC3D_ZNEG = new Vector3d(0, 0, -1);

	/**
	 * Primitives are kept in the order added, and getQuads keeps that order.
	 */
	private final List<Primitive> d_prims = new ArrayList<>();

	public void addQuad(Quad quad)
	{
		d_prims.add(quad);
	}

	public void addLine(Line line)
	{
		d_prims.add(line);
	}

	/** @return the quads added */
	public List<Quad> getQuads()
	{
		List<Quad> out = new ArrayList<>();
		for (Primitive p : d_prims) {
			if (p instanceof Quad)
				out.add((Quad) p);
		}
		return out;
	}

	/** @return the lowest corner of the primitives' bounds */
	public Point3D getMinPoint()
	{
		return bound(true);
	}

	/** @return the highest corner of the primitives' bounds */
	public Point3D getMaxPoint()
	{
		return bound(false);
	}

	private Point3D bound(boolean min)
	{
		// Negating the coordinates turns the minimum search into a maximum one: for x values 1 and
		// 3 with max, min(-1, -3) is -3, returned as 3.
		double s = min ? 1 : -1;
		// With no primitives the min corner stays at MAX_VALUE and the max corner at -MAX_VALUE.
		double x = Double.MAX_VALUE, y = Double.MAX_VALUE, z = Double.MAX_VALUE;
		for (Primitive p : d_prims) {
			for (Point3d pt : p.getPoints()) {
				x = Math.min(x, s * pt.x);
				y = Math.min(y, s * pt.y);
				z = Math.min(z, s * pt.z);
			}
		}
		return new Point3D(s * x, s * y, s * z);
	}

	/** @return the unit normal of the plane through three points, counter-clockwise seen from its front */
	public static Vector3d calcNormal(Point3d p0, Point3d p1, Point3d p2)
	{
		// For (0,0,0), (1,0,0), (0,1,0) the normal is (0,0,1).
		Vector3d a = new Vector3d();
		a.sub(p1, p0);
		Vector3d b = new Vector3d();
		b.sub(p2, p0);
		Vector3d n = new Vector3d();
		n.cross(a, b);
		// Collinear or repeated points give a zero vector, returned as is instead of divided by a
		// zero length.
		if (n.lengthSquared() > 0)
			n.normalize();
		return n;
	}
}
