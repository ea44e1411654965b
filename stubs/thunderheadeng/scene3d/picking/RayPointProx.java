/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: how close a pick lies to the ray. */
package thunderheadeng.scene3d.picking;

/**
 * How close a picked point lies to the mouse: its squared distance from the mouse on the screen,
 * then its distance along the pick ray. Nearer compares lower.
 */
public class RayPointProx implements Comparable<RayPointProx>
{
	/** distance along the ray from its start */
	public final double rayDist;
	/** squared distance from the mouse on the screen, in pixels */
	public final double screenDistSq;

	public RayPointProx(double rayDist, double screenDistSq)
	{
		this.rayDist = rayDist;
		this.screenDistSq = screenDistSq;
	}

	@Override
	public int compareTo(RayPointProx o)
	{
		int c = Double.compare(screenDistSq, o.screenDistSq);
		return c != 0 ? c : Double.compare(rayDist, o.rayDist);
	}
}
