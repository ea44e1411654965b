/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: material utilities. */
package thunderheadeng.scene3d.geom;

/**
 * Helpers on material attributes.
 */
public class MatUtil
{
	private MatUtil()
	{
	}

	/** Returns whether the attributes give the channel a colour or a texture. */
	public static boolean isSupported(IMatAttrs attrs, MatChannel channel)
	{
		return attrs.getColor(channel) != null || attrs.getTexture(channel) != null;
	}

	/** Returns the attributes with every texture image made hashable, so they compare by content. */
	public static IMatAttrs makeImagesHashable(IMatAttrs attrs)
	{
		if (!(attrs instanceof MatAttrs))
			return attrs;
		return ((MatAttrs)attrs).mapTextures(t -> t.apply(t.image.makeHashable()));
	}
}
