/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: planar texture coordinates. */
package thunderheadeng.scene3d.geom;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;

/**
 * Texture coordinates made by projecting each face onto the axis plane it faces most: a face
 * facing z gets (x, y), one facing y gets (x, z), one facing x gets (y, z), measured from an
 * origin in world units (the texture size scales them when drawn).
 */
public class PlanarCoordMapper implements IElemSource<Point2d>
{
	private static final long serialVersionUID = 1L;

	private final Point3d d_origin;

	public PlanarCoordMapper(Point3d origin)
	{
		d_origin = new Point3d(origin);
	}

	@Override
	public Point2d getElement(IPrimitive prim, int vert, Elements.Orient orient, IPrimProps props)
	{
		Point3d p = Elements.vertex(prim, vert);
		if (p == null)
			return new Point2d();
		Vector3d n = prim instanceof IPlanarFace ? ((IPlanarFace)prim).getPlane(false).getNormal() : new Vector3d(0, 0, 1);
		double x = p.x - d_origin.x, y = p.y - d_origin.y, z = p.z - d_origin.z;
		double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
		if (az >= ax && az >= ay)
			return new Point2d(x, y);
		return ay >= ax ? new Point2d(x, z) : new Point2d(y, z);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof PlanarCoordMapper && d_origin.equals(((PlanarCoordMapper)o).d_origin);
	}

	@Override
	public int hashCode()
	{
		return d_origin.hashCode();
	}
}
