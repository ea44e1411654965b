/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: angle snapping about a point. */
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;

/**
 * Offers the points nearest the pick ray of the lines through a point, in a plane, at every angle
 * step from a start direction; as a constraint it keeps points on the nearest of those lines.
 */
public class PolarSnap implements IPickable, ISnapConstraint
{
	private final Point3d d_basis;
	private final Vector3d[] d_dirs;

	/**
	 * @param normal the normal of the plane of the lines
	 * @param rightish the direction of the first line (projected into the plane)
	 * @param step the angle between lines, in radians
	 */
	public PolarSnap(Point3d basis, Vector3d normal, Vector3d rightish, double step)
	{
		d_basis = new Point3d(basis);
		Vector3d n = new Vector3d(normal);
		n.normalize();
		Vector3d u = new Vector3d(rightish);
		u.scaleAdd(-u.dot(n), n, u);
		u.normalize();
		Vector3d v = new Vector3d();
		v.cross(n, u);
		int count = Math.max(1, (int)Math.round(Math.PI / step));
		d_dirs = new Vector3d[count];
		for (int i = 0; i < count; i++)
		{
			Vector3d d = new Vector3d();
			d.scaleAdd(Math.cos(i * step), u, d);
			d.scaleAdd(Math.sin(i * step), v, d);
			d_dirs[i] = d;
		}
	}

	public void pickPoints(IIsectCollector col, IIsectFilter filter, Point3d rayStart, Point3d rayEnd, Vector3d rayDir, ITest<AABox> test)
	{
		OrthoSnap.pickLines(this, d_basis, col, filter, rayStart, rayDir, d_dirs);
	}

	public Point3d constrain(Point3d p)
	{
		return OrthoSnap.nearest(d_basis, p, d_dirs);
	}

	public void pickBox(IBoxCollector col, IIsectFilter filter, ConvexHull hull)
	{
		// a snap line is never box selected
	}
}
