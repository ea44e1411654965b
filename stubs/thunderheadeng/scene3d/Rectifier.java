/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: rectifies boxes. */
package thunderheadeng.scene3d;

import javax.vecmath.Point3d;

/**
 * Puts two corners of a box in order.
 */
public class Rectifier
{
	private Rectifier()
	{
	}

	/** Swaps coordinates so that each of min is at most that of max. */
	public static void rectify(Point3d min, Point3d max)
	{
		Point3d lo = new Point3d(Math.min(min.x, max.x), Math.min(min.y, max.y), Math.min(min.z, max.z));
		max.set(Math.max(min.x, max.x), Math.max(min.y, max.y), Math.max(min.z, max.z));
		min.set(lo);
	}
}
