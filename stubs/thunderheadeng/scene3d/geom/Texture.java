/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a texture image and how it is applied. */
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

import thunderheadeng.image.IImage;
import thunderheadeng.util.IPropertySet;

/**
 * A texture: an image, the UV set that places it, and how it combines and wraps.
 */
public class Texture implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Set on an object output stream when textures are to keep their image data in it. */
	public static final IPropertySet.Prop<Boolean> PROP_CACHE_IN_STREAM = new IPropertySet.Prop<>("Texture.CACHE_IN_STREAM", false);

	/** How the texture combines with the surface colour. */
	public enum Mode { MODULATE, BLEND, DECAL, REPLACE }

	/** How texture coordinates outside [0,1] are treated. */
	public enum Wrap { CLAMP, CLAMP_TO_EDGE, REPEAT }

	public final IImage image;
	public final String uvSet;
	public final Mode mode;
	public final Wrap wrap;
	public final Color borderColor;

	public Texture(IImage image, String uvSet, Mode mode, Wrap wrap, Color borderColor)
	{
		this.image = image;
		this.uvSet = uvSet;
		this.mode = mode;
		this.wrap = wrap;
		this.borderColor = borderColor;
	}

	/** Returns a repeating texture that modulates the surface colour. */
	public static Texture repeated(IImage image, String uvSet)
	{
		return new Texture(image, uvSet, Mode.MODULATE, Wrap.REPEAT, null);
	}

	/** Returns this texture with another image. */
	public Texture apply(IImage newImage)
	{
		return new Texture(newImage, uvSet, mode, wrap, borderColor);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Texture))
			return false;
		Texture t = (Texture)o;
		return Objects.equals(image, t.image) && Objects.equals(uvSet, t.uvSet) && mode == t.mode && wrap == t.wrap
			&& Objects.equals(borderColor, t.borderColor);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(image, uvSet, mode, wrap, borderColor);
	}
}
