/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the axes indicator. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/**
 * The axes indicator in a corner of the view: it turns with a base camera.
 */
public class AxesScene
{
	private Color d_background, d_axis, d_box, d_text;
	private Camera d_baseCamera;

	public void setBackgroundColor(Color color)
	{
		d_background = color;
	}

	public void setAxisColor(Color color)
	{
		d_axis = color;
	}

	public void setBoxColor(Color color)
	{
		d_box = color;
	}

	public void setTextColor(Color color)
	{
		d_text = color;
	}

	/** @param camera the camera whose orientation the axes follow */
	public void setBaseCamera(Camera camera)
	{
		d_baseCamera = camera;
	}
}
