/* Stand-in for the thunderheadeng Swing toolkit: row-by-row GridBagLayout building. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Lays out a container row by row in a GridBagLayout. A row is a list of items: a String becomes a
 * label, a Component takes the next column, null leaves a column empty, and what follows a
 * component sets its cell: an Integer its width in columns ({@link #REMAINING} for the rest of the
 * row), a Double its horizontal weight, a double[] its weights {x, y}, an int[] its span
 * {columns, rows}.
 */
public class GridBagHelper
{
	/** Width of a cell that takes the rest of its row. */
	public static final int REMAINING = GridBagConstraints.REMAINDER;

	/** Space between columns, and per indent level. */
	public int d_colSpace;

	/** Space between rows. */
	public int d_rowSpace;

	private final Container d_cont;
	private int d_row;
	private int d_col;
	private int d_indent;
	private int d_maxCol;
	private boolean d_weightX;
	private boolean d_weightY;

	public GridBagHelper(Container c)
	{
		this(c, false);
	}

	/** @param border give the container an empty border of the column space */
	public GridBagHelper(Container c, boolean border)
	{
		this(c, border, 12, 6);
	}

	/** With the given space between columns and between rows. */
	public GridBagHelper(Container c, boolean border, int colSpace, int rowSpace)
	{
		d_cont = c;
		d_colSpace = colSpace;
		d_rowSpace = rowSpace;
		if (!(c.getLayout() instanceof GridBagLayout))
			c.setLayout(new GridBagLayout());
		if (border && c instanceof JComponent)
			((JComponent) c).setBorder(BorderFactory.createEmptyBorder(d_colSpace, d_colSpace, d_colSpace, d_colSpace));
	}

	public void indent()
	{
		d_indent++;
	}

	public void unindent()
	{
		if (d_indent > 0)
			d_indent--;
	}

	/** Adds the items to the current row and ends it. */
	public void addRow(Object... items)
	{
		add(items);
		nextRow();
	}

	/** Adds the items as a row indented one level further. */
	public void addIdentRow(Object... items)
	{
		indent();
		addRow(items);
		unindent();
	}

	/** Adds one item that fills the whole row. */
	public void addFilledRow(Object item)
	{
		add(item, REMAINING, 1.0);
		nextRow();
	}

	/** Adds one item to the current row. */
	public void addCol(Object item)
	{
		add(item);
	}

	/** Adds the items to the current row without ending it. */
	public void add(Object... items)
	{
		for (int i = 0; i < items.length; ) {
			Object item = items[i++];
			if (item == null) {
				d_col++;
				continue;
			}
			Component comp = item instanceof String ? new guiLabel((String) item) : (Component) item;
			int w = 1, h = 1;
			double wx = 0, wy = 0;
			for (; i < items.length && !(items[i] instanceof String || items[i] instanceof Component); i++) {
				Object m = items[i];
				if (m instanceof Integer)
					w = (Integer) m;
				else if (m instanceof Double)
					wx = (Double) m;
				else if (m instanceof double[]) {
					wx = ((double[]) m)[0];
					wy = ((double[]) m)[1];
				} else if (m instanceof int[]) {
					w = ((int[]) m)[0];
					h = ((int[]) m)[1];
				}
			}
			place(comp, w, h, wx, wy);
		}
	}

	private void place(Component comp, int w, int h, double wx, double wy)
	{
		int fill = wy > 0 ? GridBagConstraints.BOTH
			: comp instanceof JLabel || comp instanceof AbstractButton ? GridBagConstraints.NONE
			: GridBagConstraints.HORIZONTAL;
		Insets in = new Insets(d_row > 0 ? d_rowSpace : 0, d_col > 0 ? d_colSpace : d_indent * d_colSpace, 0, 0);
		d_cont.add(comp, new GridBagConstraints(d_col, d_row, w, h, wx, wy, GridBagConstraints.WEST, fill, in, 0, 0));
		d_weightX |= wx > 0;
		d_weightY |= wy > 0;
		d_col += Math.max(w, 1);
		d_maxCol = Math.max(d_maxCol, d_col);
	}

	/** Ends the current row. */
	public void nextRow()
	{
		if (d_col > 0)
			d_row++;
		d_col = 0;
	}

	/** Ends the layout: takes up the spare room below and right of the rows, so they keep to the top left. */
	public void finalizeRows()
	{
		nextRow();
		if (d_weightX && d_weightY)
			return;
		d_cont.add(Box.createGlue(), new GridBagConstraints(d_maxCol, d_row, 1, 1, d_weightX ? 0 : 1, d_weightY ? 0 : 1,
			GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}
}
