package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the size of an image from the head of its file, without decoding the pixels.
 */
public class ImageInfo
{
	private InputStream d_in;
	private int d_width;
	private int d_height;

	public void setInput(InputStream in)
	{
		d_in = in;
	}

	/** @return whether the input is an image of a known format; its size is then available */
	public boolean check()
	{
		// The stream is closed on every exit. A null stream means none could be made for the
		// input.
		try (ImageInputStream iis = ImageIO.createImageInputStream(d_in)) {
			if (iis == null)
				return false;
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			if (!readers.hasNext())
				return false;
			// Only the first reader that claims the format is tried.
			ImageReader reader = readers.next();
			try {
				// Seeks forward only and ignores metadata, so only the header is read.
				reader.setInput(iis, true, true);
				// Image index 0: the size of the first image only.
				d_width = reader.getWidth(0);
				d_height = reader.getHeight(0);
				return true;
			} finally {
				reader.dispose();
			}
		} catch (IOException e) {
			// On failure the sizes may still hold earlier or partly read values.
			return false;
		}
	}

	public int getWidth()
	{
		return d_width;
	}

	public int getHeight()
	{
		return d_height;
	}
}
