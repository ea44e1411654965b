package eltabex.legacy_2006_2.domain;

import java.awt.image.BufferedImage;

/** A texture image of a 2006.2 model, by name. */
public class Texture
{
	private final String d_name;
	/**
	 * The image is held as passed in, not copied.
	 */
	private final BufferedImage d_image;

	public Texture(String name, BufferedImage image)
	{
		d_name = name;
		d_image = image;
	}

	public String getName()
	{
		return d_name;
	}

	public BufferedImage getImage()
	{
		return d_image;
	}
}
