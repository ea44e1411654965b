/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: an orthographic camera. */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A camera with a parallel projection.
 */
public class OrthoCamera extends Camera
{
	/** A parallel projection showing 2 x scale world units from top to bottom. */
	public static class FrustumRecord implements CameraRecord.IFrustum
	{
		private static final long serialVersionUID = 1L;

		public final double scale;

		public FrustumRecord(double scale)
		{
			this.scale = scale;
		}
	}

	/**
	 * @param scale half the height of the view, in world units
	 */
	public OrthoCamera(Point3d pos, Point3d ref, Vector3d up, double near, double far, double scale)
	{
		super(pos, ref, up, false, false);
		setOrthographic(true);
		setOrthoScale(scale);
		setNearClip(near);
		setFarClip(far);
	}
}
