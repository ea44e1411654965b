/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a saved camera state. */
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The state of a camera as kept in a model view: where it is, what it looks at, its up vector,
 * zoom, clip distances and projection.
 */
public class CameraRecord implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The projection of a camera. */
	public interface IFrustum extends Serializable
	{
	}

	public final Point3d loc;
	public final Point3d ref;
	public final Vector3d up;
	/** a zoom on top of the projection: 2 shows half as much */
	public final double zoom;
	public final Point2d zoomLoc;
	public final double near;
	public final double far;
	public final IFrustum frustum;

	public CameraRecord(Point3d loc, Point3d ref, Vector3d up, double zoom, Point2d zoomLoc, double near, double far, IFrustum frustum)
	{
		this.loc = loc;
		this.ref = ref;
		this.up = up;
		this.zoom = zoom;
		this.zoomLoc = zoomLoc;
		this.near = near;
		this.far = far;
		this.frustum = frustum;
	}
}
