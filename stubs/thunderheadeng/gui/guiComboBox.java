/* Stand-in for the thunderheadeng Swing toolkit: the combo box. */
package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import java.awt.event.ItemEvent;

import javax.swing.DefaultComboBoxModel;

/**
 * A combo box of the toolkit whose items can be replaced as a whole, and which remembers whether
 * its selection changed since the flag was cleared.
 */
public class guiComboBox<E> extends javax.swing.JComboBox<E> implements Modifiable, Validateable
{
	private boolean d_modified;

	public guiComboBox()
	{
		super();
		track();
	}

	/** @param items the items, all of type E */
	@SuppressWarnings("unchecked")
	public guiComboBox(Object[] items)
	{
		super((E[]) items);
		track();
	}

	public guiComboBox(Collection<? extends E> items)
	{
		super();
		setItems(items);
		track();
	}

	private void track()
	{
		addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED)
				d_modified = true;
		});
	}

	/** Accepts any selection; subclasses add their checks. */
	@Override
	public boolean validateData(boolean showMsg, boolean setFocus)
	{
		return true;
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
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

	@Override
	@SuppressWarnings("unchecked")
	public E getSelectedItem()
	{
		return (E) super.getSelectedItem();
	}

	/** Appends an item. */
	public void add(E item)
	{
		addItem(item);
	}

	/** @return whether item is one of the items */
	public boolean contains(Object item)
	{
		for (int i = 0; i < getItemCount(); i++)
			if (java.util.Objects.equals(getItemAt(i), item))
				return true;
		return false;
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
