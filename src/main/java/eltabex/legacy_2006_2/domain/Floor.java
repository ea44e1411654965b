package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

import thunderheadeng.units.UnitDouble;

/**
 * A floor of a 2006.2 model: a named storey between two heights, with an optional background
 * image drawn at its bottom.
 */
public class Floor implements Serializable
{
	static final long serialVersionUID = 1L;

	private final String d_name;
	private final UnitDouble d_bottom;
	private final UnitDouble d_top;
	/**
	 * Left null by the constructor, so a new floor starts with no background image.
	 */
	private ModelImage d_bgImage;

	public Floor(String name, UnitDouble bottom, UnitDouble top)
	{
		d_name = name;
		d_bottom = bottom;
		d_top = top;
	}

	public String getName()
	{
		return d_name;
	}

	public UnitDouble getBottom()
	{
		return d_bottom;
	}

	public UnitDouble getTop()
	{
		return d_top;
	}

	/** @return the background image, null for none */
	public ModelImage getBgImage()
	{
		return d_bgImage;
	}
}
