/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: draws text. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/**
 * The style labels are drawn in: font size, colour and padding.
 */
public class TextRenderer
{
	private int d_fontSize = 12;
	private Color d_fontColor = Color.WHITE;
	private int[] d_padding = new int[4];

	public void setFontSize(int size)
	{
		d_fontSize = size;
	}

	public void setFontColor(Color color)
	{
		d_fontColor = color;
	}

	/** @param padding top, right, bottom and left padding, in pixels */
	public void setPadding(int[] padding)
	{
		d_padding = padding.clone();
	}
}
