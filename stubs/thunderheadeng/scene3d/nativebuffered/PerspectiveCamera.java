/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a perspective camera. */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A camera with a perspective projection.
 */
public class PerspectiveCamera extends Camera
{
	/** A perspective projection with a vertical field of view, in radians. */
	public static class FrustumRecord implements CameraRecord.IFrustum
	{
		private static final long serialVersionUID = 1L;

		public final double fovy;

		public FrustumRecord(double fovy)
		{
			this.fovy = fovy;
		}
	}

	/**
	 * @param fov the vertical field of view, in degrees
	 */
	public PerspectiveCamera(Point3d pos, Point3d ref, Vector3d up, double near, double far, double fov)
	{
		super(pos, ref, up, false, false);
		setNearClip(near);
		setFarClip(far);
		setFieldOfView(fov);
	}
}
