/* Stand-in for the thunderheadeng Swing toolkit: an icon with a small overlay in one corner. */
package thunderheadeng.gui;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * A base icon with an overlay icon drawn in one of its corners: 0 top left, 1 top right, 2 bottom
 * left, 3 bottom right.
 */
public class DecoratedIcon extends javax.swing.ImageIcon
{
	public DecoratedIcon(Icon base, Icon overlay, int corner)
	{
		int w = base.getIconWidth(), h = base.getIconHeight();
		BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.createGraphics();
		base.paintIcon(null, g, 0, 0);
		if (overlay != null) {
			int x = (corner & 1) != 0 ? w - overlay.getIconWidth() : 0;
			int y = (corner & 2) != 0 ? h - overlay.getIconHeight() : 0;
			overlay.paintIcon(null, g, x, y);
		}
		g.dispose();
		setImage(img);
	}
}
