package eltabex.legacy_2006_2.legacy.v17;

import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * A texture of files before version 17 ({@code eltabex.domain.TextureInfo}): its file name, where
 * it came from (0 the texture folder) and its image, read again from the file.
 */
public class TextureInfo implements Serializable
{
	static final long serialVersionUID = 1L;

	private final String d_fileName;
	private final int d_origin;
	/**
	 * Transient: the image is not stored, and after reading it is null.
	 */
	private transient BufferedImage d_image;

	public TextureInfo(String fileName, BufferedImage image, int origin)
	{
		d_fileName = fileName;
		d_image = image;
		// 0 means the texture folder; the other codes are not given here.
		d_origin = origin;
	}

	public String getFileName()
	{
		return d_fileName;
	}

	public int getOrigin()
	{
		return d_origin;
	}

	public BufferedImage getImage()
	{
		return d_image;
	}
}
