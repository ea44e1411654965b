/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: an image placed in the scene. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

/**
 * An image drawn in the scene where its transform places it, tinted by a colour.
 */
public class RasterObj extends Object3D
{
	private NativeImageMgr.NativeImage d_image;
	private Color d_color = Color.WHITE;

	public NativeImageMgr.NativeImage getImage()
	{
		return d_image;
	}

	public void setImage(NativeImageMgr.NativeImage image)
	{
		d_image = image;
	}

	public void setColor(Color color)
	{
		d_color = color;
	}
}
