/* Stand-in for the thunderheadeng Swing toolkit: the combo box. */
package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

/** A combo box of the toolkit whose items can be replaced as a whole. */
public class guiComboBox<E> extends javax.swing.JComboBox<E>
{
	public guiComboBox()
	{
		super();
	}

	public guiComboBox(E[] items)
	{
		super(items);
	}

	public guiComboBox(Collection<? extends E> items)
	{
		super();
		setItems(items);
	}

	/** Replaces the items; the selection is kept when the new items hold it. */
	public void setItems(E[] items)
	{
		setItems(java.util.Arrays.asList(items));
	}

	/** Replaces the items; the selection is kept when the new items hold it. */
	public void setItems(Collection<? extends E> items)
	{
		Object sel = getSelectedItem();
		DefaultComboBoxModel<E> model = new DefaultComboBoxModel<>();
		for (E item : items)
			model.addElement(item);
		if (sel != null && items.contains(sel))
			model.setSelectedItem(sel);
		setModel(model);
	}

	/** All items, in order. */
	public List<E> getAllItems()
	{
		List<E> items = new ArrayList<>();
		for (int i = 0; i < getItemCount(); i++)
			items.add(getItemAt(i));
		return items;
	}
}
