/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: material utilities. */
package thunderheadeng.scene3d.geom;

import java.util.Objects;

/**
 * Helpers on material attributes.
 */
public class MatUtil
{
	private MatUtil()
	{
	}

	/** A texture that compares its image by size and pixels. */
	private static final class HashedTexture extends Texture
	{
		private static final long serialVersionUID = 1L;

		private final Object d_key;

		HashedTexture(Texture t)
		{
			super(t.image, t.uvSet, t.mode, t.wrap, t.borderColor);
			d_key = t.image.makeHashable();
		}

		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof Texture))
				return false;
			Texture t = (Texture)o;
			Object key = t instanceof HashedTexture ? ((HashedTexture)t).d_key : t.image;
			return d_key.equals(key) && Objects.equals(uvSet, t.uvSet) && mode == t.mode && wrap == t.wrap
				&& Objects.equals(borderColor, t.borderColor);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(d_key, uvSet, mode, wrap, borderColor);
		}
	}

	/** Returns whether the attributes give the channel a colour or a texture. */
	public static boolean isSupported(IMatAttrs attrs, MatChannel channel)
	{
		return attrs.getColor(channel) != null || attrs.getTexture(channel) != null;
	}

	/**
	 * Returns the attributes with textures that compare their images by size and pixels, so that
	 * they equal attributes with other copies of the same images.
	 */
	public static IMatAttrs makeImagesHashable(IMatAttrs attrs)
	{
		if (!(attrs instanceof MatAttrs))
			return attrs;
		return ((MatAttrs)attrs).mapTextures(t -> t.image == null || t instanceof HashedTexture ? t : new HashedTexture(t));
	}
}
