package eltabex.legacy_2006_2.geom;

import java.awt.Color;
import java.io.Serializable;

import eltabex.legacy_2006_2.domain.Material;

/** How a primitive of a 2006.2 model is drawn: its material (surface) and colour. */
public class PrimProps implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * Both values are fixed; a different look needs a new PrimProps set on the primitive.
	 */
	private final Material d_material;
	private final Color d_color;

	public PrimProps(Material material, Color color)
	{
		d_material = material;
		d_color = color;
	}

	public Material getMaterial()
	{
		return d_material;
	}

	public Color getColor()
	{
		return d_color;
	}
}
