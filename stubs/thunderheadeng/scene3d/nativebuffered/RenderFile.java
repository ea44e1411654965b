/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: renders to an image file. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Renders the view into an image file of a chosen size: the picture is the view's plain panel.
 */
public class RenderFile
{
	private final RenderComponent d_comp;
	private final RenderComponent.RootPanel d_root = new RenderComponent.RootPanel();
	private int d_width, d_height;

	public RenderFile(RenderComponent comp)
	{
		d_comp = comp;
	}

	public RenderComponent.RootPanel getRootPanel()
	{
		return d_root;
	}

	/** @return the largest image size it can write */
	public Dimension getMaximumSize()
	{
		return new Dimension(8192, 8192);
	}

	public void setSize(int width, int height)
	{
		d_width = width;
		d_height = height;
	}

	/** Writes the picture to a file, in the format its extension names. */
	public void writeFile(String filename)
	{
		int w = d_width > 0 ? d_width : Math.max(1, d_comp.getWidth());
		int h = d_height > 0 ? d_height : Math.max(1, d_comp.getHeight());
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(d_comp.getBackground());
		g.fillRect(0, 0, w, h);
		g.dispose();
		try
		{
			ImageIO.write(img, filename.substring(filename.lastIndexOf('.') + 1).toLowerCase(), new File(filename));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
