/* Stand-in for the thunderheadeng Swing toolkit: small Swing helpers (icons, cursors, groups). */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;

/** Swing helpers: icons and cursors from resources, button groups, the wait cursor. */
public final class guiUtil
{
	/** How an image is shown: as it is, or greyed out for a disabled control. */
	public enum ImageFilter { NORMAL, DISABLED }

	/** Resource folder of the framework's icons and cursors. */
	private static final String TECI_DIR = "thunderheadeng/icons/";

	private guiUtil()
	{
	}

	/** The named icon of the framework's icon set; an empty 16x16 icon if it is missing. */
	public static ImageIcon loadTeciIcon(String name)
	{
		URL url = resource(TECI_DIR + name);
		return url != null ? new ImageIcon(url) : new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}

	/** A cursor made from the image resource at path with the given hot spot; the default cursor if it is missing. */
	public static Cursor createCursor(String name, String path, int hotX, int hotY)
	{
		URL url = resource(path);
		if (url == null)
			return Cursor.getDefaultCursor();
		Image img = new ImageIcon(url).getImage();
		return Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(hotX, hotY), name);
	}

	/** A cursor from the framework's icon set, see {@link #createCursor}. */
	public static Cursor createTeciCursor(String name, String file, int hotX, int hotY)
	{
		return createCursor(name, TECI_DIR + file, hotX, hotY);
	}

	/** Puts the buttons into one new group. */
	public static ButtonGroup group(AbstractButton... buttons)
	{
		ButtonGroup g = new ButtonGroup();
		for (AbstractButton b : buttons)
			g.add(b);
		return g;
	}

	static void setWaitCursor(Component c, boolean wait)
	{
		if (c != null)
			c.setCursor(wait ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
	}

	private static URL resource(String path)
	{
		return guiUtil.class.getClassLoader().getResource(path);
	}
}
