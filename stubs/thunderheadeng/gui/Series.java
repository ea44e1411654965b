/* Stand-in for the thunderheadeng Swing toolkit: one data series of a Graph. */
package thunderheadeng.gui;

import java.awt.Color;

/** A line of (x, y) points drawn in a {@link Graph}, with its legend title. */
public class Series
{
	final double[] d_x;
	final double[] d_y;
	final String d_title;
	final Color d_color;
	final int d_fontSize;
	final int d_markerSize;
	final int d_lineWidth;

	/**
	 * @param fontSize size of the legend text
	 * @param markerSize size of the square drawn at each point, 0 for none
	 * @param lineWidth width of the line through the points
	 */
	public Series(double[] x, double[] y, String title, Color color, int fontSize, int markerSize, int lineWidth)
	{
		d_x = x;
		d_y = y;
		d_title = title;
		d_color = color;
		d_fontSize = fontSize;
		d_markerSize = markerSize;
		d_lineWidth = lineWidth;
	}
}
