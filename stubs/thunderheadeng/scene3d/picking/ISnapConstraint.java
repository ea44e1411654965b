/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a constraint on snapped points. */
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Keeps the points a tool snaps to on a point, a line or a plane.
 */
public interface ISnapConstraint
{
	/** @return the point of the constraint nearest to p, or null when there is none */
	Point3d constrain(Point3d p);

	/** @return the point of the constraint the ray from start along dir meets, or null */
	default Point3d constrain(Point3d start, Vector3d dir)
	{
		return constrain(start);
	}
}
