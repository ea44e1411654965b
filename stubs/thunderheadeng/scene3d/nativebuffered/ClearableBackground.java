/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a clearing layer. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/**
 * A layer that clears the colour and depth of the picture.
 */
public class ClearableBackground
{
	private final boolean d_clearColor;
	private final boolean d_clearDepth;
	private Color d_color = Color.BLACK;

	public ClearableBackground(boolean clearColor, boolean clearDepth)
	{
		d_clearColor = clearColor;
		d_clearDepth = clearDepth;
	}

	public void setColor(Color color)
	{
		d_color = color;
	}
}
