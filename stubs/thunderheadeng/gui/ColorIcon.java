/* Stand-in for the thunderheadeng Swing toolkit: an icon filled with one colour. */
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

/** Icon of a given size showing a colour swatch with a black outline, inset by a border. */
public class ColorIcon implements javax.swing.Icon
{
	private final Color d_color;
	private final int d_width;
	private final int d_height;
	private final int d_border;

	public ColorIcon(Color color, int width, int height, int border)
	{
		d_color = color;
		d_width = width;
		d_height = height;
		d_border = border;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		int w = d_width - 2 * d_border - 1, h = d_height - 2 * d_border - 1;
		g.setColor(d_color);
		g.fillRect(x + d_border, y + d_border, w, h);
		g.setColor(Color.BLACK);
		g.drawRect(x + d_border, y + d_border, w, h);
	}

	@Override
	public int getIconWidth()
	{
		return d_width;
	}

	@Override
	public int getIconHeight()
	{
		return d_height;
	}
}
