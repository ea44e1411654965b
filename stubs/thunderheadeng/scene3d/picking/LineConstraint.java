/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a line constraint. */
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;

/**
 * Keeps snapped points on the line through p along dir.
 */
public class LineConstraint implements ISnapConstraint
{
	public final Point3d p;
	public final Vector3d dir;

	public LineConstraint(Point3d p, Vector3d dir)
	{
		this.p = new Point3d(p);
		this.dir = new Vector3d(dir);
	}

	public Point3d constrain(Point3d q)
	{
		return Util3D.linePoint(p, dir, Inter3D.nearestTOnLine(p, dir, q));
	}

	/** The point of the line nearest to the ray. */
	@Override
	public Point3d constrain(Point3d start, Vector3d rayDir)
	{
		Point3d on = new Point3d();
		return Inter3D.lineLineProximity(on, null, p, dir, start, rayDir) ? on : constrain(start);
	}
}
