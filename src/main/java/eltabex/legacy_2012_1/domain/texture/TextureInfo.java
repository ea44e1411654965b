package eltabex.legacy_2012_1.domain.texture;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * The texture a surface of a 2012.1 model shows: the texture's name in the model's texture
 * database and the size one copy of the image covers.
 */
public class TextureInfo implements Serializable, Cloneable
{
	static final long serialVersionUID = 1L;

	/**
	 * The name is final, so renaming a texture needs a new info.
	 */
	private final String d_texID;
	private UnitDouble d_width;
	private UnitDouble d_height;

	public TextureInfo(String texID)
	{
		// By default one copy of the image covers one metre by one metre.
		this(texID, new UnitDouble(1, SI.METER), new UnitDouble(1, SI.METER));
	}

	public TextureInfo(String texID, UnitDouble width, UnitDouble height)
	{
		d_texID = texID;
		d_width = width;
		d_height = height;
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
