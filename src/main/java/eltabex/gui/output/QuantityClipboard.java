package eltabex.gui.output;

import java.util.function.Predicate;

import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.gui.table.DefaultTableClipboard;
import thunderheadeng.gui.table.guiTable;

/**
 * Pastes quantities into a table column: copied quantities, or text naming a quantity (its name,
 * as FDS writes it, or its description). Only the quantities the filter accepts are pasted.
 */
public class QuantityClipboard extends DefaultTableClipboard
{
	private final Predicate<Quantity> d_filter;

	public QuantityClipboard(Predicate<Quantity> filter)
	{
		d_filter = filter;
	}

	@Override
	public boolean pasteObject(guiTable table, Object obj, int row, int column)
	{
		IQuantity q = null;
		if (obj instanceof IQuantity)
			q = (IQuantity) obj;
		else if (obj != null)
		{
			// Underscores count as spaces on both sides, so "HRR" style names and spaced text
			// compare alike.
			String text = obj.toString().trim().replace('_', ' ');
			for (Quantity cand : Quantity.values())
				if (cand.getNumArgs() == 0 && (cand.name().replace('_', ' ').equalsIgnoreCase(text)
					|| cand.create().getDescription().equalsIgnoreCase(text)))
					q = cand.create();
		}
		// Returning false leaves the cell unchanged.
		if (q == null || !d_filter.test(q.get()))
			return false;
		return super.pasteObject(table, q, row, column);
	}
}
