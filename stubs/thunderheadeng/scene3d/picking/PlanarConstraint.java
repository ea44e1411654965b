/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a plane constraint. */
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;

/**
 * Keeps snapped points on a plane.
 */
public class PlanarConstraint implements ISnapConstraint
{
	public final Plane3d plane;

	public PlanarConstraint(Plane3d plane)
	{
		this.plane = plane;
	}

	public Point3d constrain(Point3d p)
	{
		return plane.projectOntoPlane(p);
	}

	/** Where the ray meets the plane, or null when it runs parallel to it. */
	@Override
	public Point3d constrain(Point3d start, Vector3d dir)
	{
		return Inter3D.linePlaneIntersection(start, dir, plane, 1e-9);
	}
}
