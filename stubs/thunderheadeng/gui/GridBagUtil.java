/* Stand-in for the thunderheadeng Swing toolkit: one-call GridBagLayout placement. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

/**
 * Adds a component to a container with GridBagLayout in one call: cell (x, y), span (w, h),
 * insets (top, left, bottom, right), fill, weights and anchor.
 */
public final class GridBagUtil
{
	private GridBagUtil()
	{
	}

	/** Fills horizontally, no weight, anchored west. */
	public static void add(Container c, Component comp, int x, int y, int w, int h,
		int top, int left, int bottom, int right)
	{
		add(c, comp, x, y, w, h, top, left, bottom, right, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
	}

	/** Anchored in the centre of its cell. */
	public static void add(Container c, Component comp, int x, int y, int w, int h,
		int top, int left, int bottom, int right, int fill, double weightx, double weighty)
	{
		add(c, comp, x, y, w, h, top, left, bottom, right, fill, weightx, weighty, GridBagConstraints.CENTER);
	}

	public static void add(Container c, Component comp, int x, int y, int w, int h,
		int top, int left, int bottom, int right, int fill, double weightx, double weighty, int anchor)
	{
		add(c, comp, x, y, w, h, top, left, bottom, right, fill, 0, weightx, weighty, anchor);
	}

	/** @param ipadx extra width given to the component */
	public static void add(Container c, Component comp, int x, int y, int w, int h,
		int top, int left, int bottom, int right, int fill, int ipadx, double weightx, double weighty, int anchor)
	{
		c.add(comp, new GridBagConstraints(x, y, w, h, weightx, weighty, anchor, fill,
			new Insets(top, left, bottom, right), ipadx, 0));
	}

	/** Adds a glue below and right of everything in c, so the content keeps to the top left. */
	public static void addGlue(Container c)
	{
		int[] end = end(c);
		add(c, Box.createGlue(), end[0], end[1], 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0);
	}

	/** Adds a glue below everything in c, so the content keeps to the top. */
	public static void addVerticalGlue(Container c)
	{
		add(c, Box.createGlue(), 0, end(c)[1], 1, 1, 0, 0, 0, 0, GridBagConstraints.VERTICAL, 0.0, 1.0);
	}

	/** The first free column and row after the cells of c. */
	private static int[] end(Container c)
	{
		int[] end = { 0, 0 };
		if (c.getLayout() instanceof GridBagLayout) {
			GridBagLayout gbl = (GridBagLayout) c.getLayout();
			for (Component comp : c.getComponents()) {
				GridBagConstraints gbc = gbl.getConstraints(comp);
				end[0] = Math.max(end[0], gbc.gridx + Math.max(gbc.gridwidth, 1));
				end[1] = Math.max(end[1], gbc.gridy + Math.max(gbc.gridheight, 1));
			}
		}
		return end;
	}
}
