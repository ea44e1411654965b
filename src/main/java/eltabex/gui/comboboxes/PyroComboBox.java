package eltabex.gui.comboboxes;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.NamedSorter;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Chooses one of the objects of a type held in a model container, listed by name. While shown it
 * follows the model: objects added, removed or renamed appear in the list at once.
 */
public class PyroComboBox<T> extends guiComboBox<T> implements IEventObserver
{
	private final Composite<?> d_mgr;
	private final Class<T> d_type;
	private final String d_nullName;
	private Predicate<? super T> d_filter;
	/**
	 * True while updateList swaps the model, so item and action events caused by the swap are not
	 * passed on to listeners.
	 */
	private boolean d_updating;
	/**
	 * Domain registered with in addNotify. It is kept so removeNotify unregisters from that same
	 * one.
	 */
	private PyroMod d_observed;

	public PyroComboBox(Composite<?> mgr, Class<T> type)
	{
		this(mgr, type, null, null);
	}

	/**
	 * @param sel the object selected first
	 * @param nullName when not null, a first entry for no object, shown with this name
	 */
	public PyroComboBox(Composite<?> mgr, Class<T> type, T sel, String nullName)
	{
		d_mgr = mgr;
		d_type = type;
		d_nullName = nullName;
		setRenderer(new Renderer());
		updateList();
		setSelectedItem(sel);
	}

	/** @return the container the objects are taken from */
	public Composite<?> getManager()
	{
		return d_mgr;
	}

	/** Keeps only the objects the filter accepts. */
	public void setFilter(Predicate<? super T> filter)
	{
		d_filter = filter;
		updateList();
	}

	/** @return the objects of the container that pass the filter, sorted by name */
	protected Collection<?> getDefaultList()
	{
		List<T> objs = new ArrayList<T>();
		// Results are checked again with isInstance, so only objects of type T reach the filter
		// and the cast.
		for (Object o : d_mgr.flatten(d_type))
			if (d_type.isInstance(o) && (d_filter == null || d_filter.test(d_type.cast(o))))
				objs.add(d_type.cast(o));
		objs.sort(new NamedSorter());
		return objs;
	}

	/** @return the entries of the list; subclasses may add entries of their own */
	protected Collection<?> getObjList()
	{
		if (d_nullName == null)
			return getDefaultList();
		List<Object> objs = new ArrayList<Object>();
		// The null entry always comes first. The renderer shows it with d_nullName.
		objs.add(null);
		objs.addAll(getDefaultList());
		return objs;
	}

	/** Rebuilds the list from the model, keeping the selection; fires no selection event. */
	@SuppressWarnings("unchecked")
	protected void updateList()
	{
		Object[] items = getObjList().toArray();
		List<Object> old = new ArrayList<Object>(getItemCount());
		for (int i = 0; i < getItemCount(); i++)
			old.add(getItemAt(i));
		// Same entries in the same order: only repaint. A renamed object then shows its new name
		// without the model or selection being reset.
		if (old.equals(Arrays.asList(items)))
		{
			repaint();
			return;
		}
		// Read before setModel, because the new model replaces the selection.
		Object sel = super.getSelectedItem();
		d_updating = true;
		try
		{
			setModel(new DefaultComboBoxModel<T>((T[]) items));
			// A selected object that is no longer listed becomes a null selection. With a none
			// entry, that shows as the none entry.
			if (sel == null || Arrays.asList(items).contains(sel))
				super.setSelectedItem(sel);
			else
				super.setSelectedItem(null);
		}
		finally
		{
			// Cleared in finally, so a failing model call does not leave the box swallowing all
			// later events.
			d_updating = false;
		}
	}

	@Override
	public T getSelectedItem()
	{
		return super.getSelectedItem();
	}

	@Override
	protected void fireItemStateChanged(java.awt.event.ItemEvent e)
	{
		if (!d_updating)
			super.fireItemStateChanged(e);
	}

	@Override
	protected void fireActionEvent()
	{
		if (!d_updating)
			super.fireActionEvent();
	}

	/** Follows the model's changes. */
	@Override
	public void update(Events e)
	{
		updateList();
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		// Observes the model only while displayed. The updateList call picks up changes made while
		// the box was hidden.
		d_observed = d_mgr.getDomain();
		if (d_observed != null)
		{
			d_observed.getEvents().addObserver(this);
			updateList();
		}
	}

	@Override
	public void removeNotify()
	{
		if (d_observed != null)
			d_observed.getEvents().removeObserver(this);
		d_observed = null;
		super.removeNotify();
	}

	/** Shows an object by its name and icon; components (separators) stand as they are. */
	private class Renderer extends DefaultListCellRenderer
	{
		private static final long serialVersionUID = 1L;

		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus)
		{
			// Components such as separators are drawn as they are, not through this renderer.
			if (value instanceof Component)
				return (Component) value;
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value == null)
				setText(d_nullName != null ? d_nullName : " ");
			else if (value instanceof INamed)
				setText(((INamed) value).getName());
			if (value instanceof IPyroObject)
			{
				TVEntryPoint ep = TVEntryPoints.ep(value);
				// Uses the first icon the tree view gives. No icon is shown when there is no entry
				// point or the icon array is empty.
				Icon[] icons = ep != null ? ep.getIcons(d_mgr.getDomain(), value) : null;
				setIcon(icons != null && icons.length > 0 ? icons[0] : null);
			}
			return this;
		}
	}
}
