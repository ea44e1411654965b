/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the image cache of the renderer. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.Map;
import java.util.HashMap;

import thunderheadeng.image.Image;

/**
 * The images the renderer holds, one per base image.
 */
public class NativeImageMgr
{
	/** An image as the renderer holds it. */
	public static class NativeImage
	{
		private final Image<?, ?> d_base;

		NativeImage(Image<?, ?> base)
		{
			d_base = base;
		}

		public Image<?, ?> getBaseImage()
		{
			return d_base;
		}
	}

	private static final Map<Image<?, ?>, NativeImage> s_images = new HashMap<>();

	private NativeImageMgr()
	{
	}

	public static synchronized NativeImage getImage(Image<?, ?> image)
	{
		return s_images.computeIfAbsent(image, NativeImage::new);
	}
}
