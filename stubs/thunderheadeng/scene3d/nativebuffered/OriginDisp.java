/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the origin display. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Matrix4d;

/**
 * The coordinate origin and its axes, placed by a transform.
 */
public class OriginDisp extends Object3D implements IRenderable
{
	private Color d_color = Color.GRAY;

	public OriginDisp()
	{
	}

	public OriginDisp(Matrix4d xform)
	{
		setTransform(xform);
	}

	public void setColor(Color color)
	{
		d_color = color;
	}
}
