package eltabex.gui.comboboxes;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.util.Util;

import thunderheadeng.gui.guiComboBox;

/**
 * Chooses a group: the root container or one of the groups nested in it, each indented by its
 * depth below the root.
 */
public class CompositeComboBox<T extends IPyroObject> extends guiComboBox<Composite<T>>
{
	/**
	 * Root the indent depth is counted from. It is set before each model rebuild so the renderer
	 * and the null fallback use the new root.
	 */
	private Composite<T> d_root;

	public CompositeComboBox(Composite<T> root)
	{
		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof Composite)
				{
					StringBuilder sb = new StringBuilder();
					// Four spaces per level up to the root. For example, a group two levels down
					// gets 8 spaces before its name.
					for (int i = depth((Composite<?>) value); i > 0; i--)
						sb.append("    ");
					setText(sb.append(Util.getName((Composite<?>) value)).toString());
				}
				return this;
			}
		});
		setRoot(root);
	}

	private int depth(Composite<?> c)
	{
		int d = 0;
		// Also stops at null, so an object outside the root is indented by the length of its whole
		// parent chain.
		for (IPyroObject o = c; o != null && o != d_root; o = o.getParent())
			d++;
		return d;
	}

	/** Lists the groups of a new root, keeping the selected group when it is still there. */
	@SuppressWarnings("unchecked")
	public void setRoot(Composite<T> root)
	{
		Object sel = getSelectedItem();
		// Set before setModel so the new list renders its depths against the new root.
		d_root = root;
		List<Composite<T>> items = new ArrayList<Composite<T>>();
		items.add(root);
		for (Composite<?> c : root.flattenNodes())
			items.add((Composite<T>) c);
		setModel(new DefaultComboBoxModel<Composite<T>>(new java.util.Vector<Composite<T>>(items)));
		// Compared by identity. The old selection is kept only if that same object is in the new
		// list; otherwise the root is selected.
		setSelectedComposite(items.stream().anyMatch(c -> c == sel) ? (Composite<T>) sel : root);
	}

	/** Selects the group; null selects the root. */
	public void setSelectedComposite(Composite<T> group)
	{
		setSelectedItem(group != null ? group : d_root);
	}
}
