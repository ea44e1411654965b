package eltabex.legacy_2012_1.domain.texture;

import java.io.Serializable;

import eltabex.legacy_2012_1.thunderheadeng.image.Image;

/**
 * A texture image of a 2012.1 model, by name.
 */
public class Texture implements Serializable
{
	static final long serialVersionUID = 1L;

	private final String d_name;
	private final Image d_image;

	public Texture(String name, Image image)
	{
		d_name = name;
		d_image = image;
	}

	public String getName()
	{
		return d_name;
	}

	public Image getImage()
	{
		return d_image;
	}

	/** @return whether the image could be read */
	public boolean isValid()
	{
		// A missing image counts as unreadable.
		return d_image != null && d_image.isValid();
	}
}
