package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * The texture a material of a 2006.2 model shows: the image's name in the texture database and
 * the size one copy of it covers.
 */
public class TextureInfo implements Serializable
{
	static final long serialVersionUID = 1L;

	private final String d_texID;
	/**
	 * Not final: Material.updateTextureInfo fills in a missing width or height from the texture
	 * database.
	 */
	private UnitDouble d_width;
	private UnitDouble d_height;

	public TextureInfo(String texID, UnitDouble width, UnitDouble height)
	{
		d_texID = texID;
		d_width = width;
		d_height = height;
	}

	public TextureInfo(String texID)
	{
		// With no size given, one copy of the texture covers 1 m by 1 m.
		this(texID, new UnitDouble(1, SI.METER), new UnitDouble(1, SI.METER));
	}

	public TextureInfo(TextureInfo other)
	{
		// Copies the fields, so the copy shares its width and height objects with the original.
		this(other.d_texID, other.d_width, other.d_height);
	}

	public String getTexID()
	{
		return d_texID;
	}

	public UnitDouble getWidth()
	{
		return d_width;
	}

	public void setWidth(UnitDouble width)
	{
		d_width = width;
	}

	public UnitDouble getHeight()
	{
		return d_height;
	}

	public void setHeight(UnitDouble height)
	{
		d_height = height;
	}
}
