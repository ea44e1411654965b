/*
 * Provides a Swing combo box for picking a quantity. The list holds an optional null row, then
 * object quantities, then object quantities the user already built, then static quantities that
 * pass a filter. Object quantities are either collapsed into one placeholder entry per group or
 * fully expanded. Choosing a placeholder opens a modal dialog where the user picks a concrete
 * quantity and its object arguments. The result is remembered in the imported set and the list is
 * rebuilt to include it. Changing the filter or the expansion flag also rebuilds the model through
 * updateList, which keeps or repairs the selection and repacks the window.
 */
package eltabex.gui.comboboxes;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.ANameSorter;
import eltabex.util.Util;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

public class QuantityComboBox extends guiComboBox<IQuantity>
{
	/**
	 * When non-null, a null item is put first in every rebuilt list and drawn with this text; when
	 * null, no null row exists.
	 */
	private final String d_nullName;
	/**
	 * Object quantities built through the dialog, kept in insertion order; the shown code only
	 * adds to this set, so they stay listed after every rebuild.
	 */
	private final Set<ObjectQuantity> d_importedObjMsrs = new LinkedHashSet<ObjectQuantity>();

	/**
	 * True lists every generated object quantity; false lists one placeholder entry per group
	 * instead.
	 */
	private boolean d_expandObjMsrs;
	/**
	 * Applied to static quantities, expanded object quantities, collapsed groups and the dialog's
	 * choices; getCollapsedObjectEntries combines it with and(...).
	 */
	private Predicate<Quantity> d_filter;

	public QuantityComboBox()
	{
		this(Filters.acceptAll(Quantity.class));
	}
	
	public QuantityComboBox(int typeBitmask, QuantityType... extendedTypes)
	{
		this(new QuantityUtil.TypeFilter(typeBitmask, extendedTypes));
	}

	public QuantityComboBox(Predicate<Quantity> filter)
	{
		this(null, filter);
	}

	public QuantityComboBox(String nullName, Predicate<Quantity> filter)
	{
		d_nullName = nullName;
		d_filter = filter;

		setMaximumRowCount(12);

		d_expandObjMsrs = false;
		// The model is built before the renderer is installed; if the current selection is not in
		// the new list, updateList picks the first IQuantity instead.
		updateList((IQuantity) getSelectedItem());

		setRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(
				JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				// Separator items are returned as their own renderer, so they draw as a divider
				// line rather than text.
				if(value instanceof Component)
					return (Component) value;

				super.getListCellRendererComponent(
					list, value, index, isSelected, cellHasFocus);

				String name;

				if(value == null)
				{
					// With no null name the null row keeps the blank label set by the superclass
					// call.
					if(d_nullName == null)
						return this;

					name = d_nullName;
				}
				else if(value instanceof IQuantity)
				{
					name = ((IQuantity) value).getDescription();
				}
				else
				{
					name = value.toString();
				}

				setText(name);

				return this;
			}
		});

		// Set only after the model and renderer exist, so the preferred size reflects the rendered
		// items.
		setMinimumSize(getPreferredSize());
	}

	public Predicate<Quantity> getFilter()
	{
		return d_filter;
	}

	public void setFilter(final Predicate<Quantity> filter)
	{
		// Identity check only: an equal but distinct predicate still triggers a rebuild.
		if(filter == d_filter)
			return;
		
		d_filter = filter;
		updateList((IQuantity) getSelectedItem());
	}

	public void setObjectMsrsExpanded(boolean expanded)
	{
		if(d_expandObjMsrs == expanded)
			return;

		d_expandObjMsrs = expanded;
		updateList((IQuantity) getSelectedItem());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void updateList(IQuantity oldSel)
	{
		// Read before setModel replaces the model, so it holds the selection as it was before the
		// rebuild.
		IQuantity sel = (IQuantity) getSelectedItem();
		List<Object> list = new ArrayList<>();

		if(d_nullName != null)
			list.add(null);

		list.addAll(getDefaultList());

		// A new DefaultComboBoxModel selects its first element on its own, which may not be
		// oldSel, so the selection is set explicitly below.
		setModel(new DefaultComboBoxModel(list.toArray(new Object[list.size()])));

		// When oldSel is gone, the first IQuantity wins; the null row, separators and placeholder
		// entries are skipped, and null is selected if nothing qualifies.
		if(!list.contains(oldSel))
		{
			IQuantity validSel = null;

			for(Object obj : list)
			{
				if(obj instanceof IQuantity)
				{
					validSel = (IQuantity) obj;
					break;
				}
			}

			setSelectedItem(validSel);
		}
		else if(theUtil.equal(oldSel, sel))
		{
			// Reselect silently so listeners are not notified
			ActionListener[] actionListeners = getActionListeners();
			ItemListener[] itemListeners = getItemListeners();

			for(ActionListener listener : actionListeners)
				removeActionListener(listener);

			for(ItemListener listener : itemListeners)
				removeItemListener(listener);

			// Listeners are detached around this call, so restoring an unchanged selection after a
			// rebuild fires no events.
			setSelectedItem(oldSel);

			for(ActionListener listener : actionListeners)
				addActionListener(listener);

			for(ItemListener listener : itemListeners)
				addItemListener(listener);
		}
		else
		{
			// oldSel differs from the prior selection, for example a newly imported quantity, so
			// listeners are notified normally.
			setSelectedItem(oldSel);
		}
		
		// New items can change the preferred width, so the enclosing window is resized to fit.
		Window parent = SwingUtilities.getWindowAncestor(this);
		if(parent != null)
			parent.pack();
	}

	@Override
	public void setSelectedItem(Object item)
	{
		// A placeholder is never selected itself; the dialog's result, an ObjectQuantity, is
		// passed back in and handled by the next branch. Only a return value of 1 from doModal
		// applies a result.
		if(item instanceof ObjectQuantEntry)
		{
			ObjQuantDlg dlg = new ObjQuantDlg(this, (ObjectQuantEntry) item, d_filter);
			// Closes the popup first so it does not stay open over the modal dialog.
			setPopupVisible(false);
			
			if(dlg.doModal() == 1)
				setSelectedItem(dlg.saveData());
		}
		else if(item instanceof ObjectQuantity)
		{
			// add returns true only the first time an equal quantity is seen; that case rebuilds
			// the list with oldSel set to it, which then selects it. Picking the same one again
			// just selects it.
			if(d_importedObjMsrs.add((ObjectQuantity) item))
				updateList((ObjectQuantity) item);
			else
				super.setSelectedItem(item);
		}
		else if(item instanceof Component)
		{
			// Do nothing.
		}
		else
		{
			super.setSelectedItem(item);
		}
	}

	protected Collection<?> getDefaultList()
	{
		// A LinkedHashSet keeps list order and drops repeats, e.g. an imported quantity also
		// generated in expanded mode appears once. Each separator is a new object, so separators
		// are never merged.
		Set<Object> list = new LinkedHashSet<>();

		if(d_expandObjMsrs)
		{
			list.addAll(QuantityUtil.generateAllObjectQuanties(EltaBex.getApp().getMediator(), d_filter, true));
		}
		else
		{
			List<ObjectQuantEntry> objMsrs = getCollapsedObjectEntries();

			if(!objMsrs.isEmpty())
			{
				list.addAll(objMsrs);
				// A separator follows the placeholders only when at least one placeholder exists.
				list.add(new JSeparator());
			}
		}

		if(d_importedObjMsrs != null && !d_importedObjMsrs.isEmpty())
		{
			list.addAll(d_importedObjMsrs);
			list.add(new JSeparator());
		}

		// Static quantities always come last, after any separators.
		list.addAll(QuantityUtil.generateStaticQuantities(d_filter, true));

		return list;
	}

	private List<ObjectQuantEntry> getCollapsedObjectEntries()
	{
		Map<String, ? extends Collection<Quantity>> groups = QuantityUtil.groupObjQuantities();
		
		// Filter quantities that don't have any valid arguments.
		Predicate<Quantity> argsValid = new Predicate<Quantity>()
		{
			// A quantity passes only when each of its arguments has at least one valid object; one
			// with zero arguments always passes.
			@Override
			public boolean test(Quantity quant)
			{
				for(int i = 0; i < quant.getNumArgs(); i++)
				{
					if(QuantityUtil.getValidArguments(EltaBex.getApp().getMediator(), quant, i).isEmpty())
						return false;
				}
				
				return true;
			}
		};
		
		Predicate<Quantity> filter = d_filter.and(argsValid);
		
		List<ObjectQuantEntry> result = new ArrayList<>();

		for(Map.Entry<String, ? extends Collection<Quantity>> entry : groups.entrySet())
		{
			// The filter only decides whether a group is listed; the entry then holds the whole
			// sorted group, and ObjQuantDlg applies the filter again to what it offers.
			Collection<Quantity> quantities = theUtil.filter(entry.getValue(), filter);
			
			if(!quantities.isEmpty())
			{
				quantities = QuantityUtil.sort(entry.getValue());
				result.add(new ObjectQuantEntry(quantities.toArray(new Quantity[quantities.size()])));
			}
		}

		// Entries are ordered by the text shown in the combo box.
		Collections.sort(result, new ANameSorter<ObjectQuantEntry>()
		{
			@Override
			protected String getName(ObjectQuantEntry obj)
			{
				return obj.comboDesc;
			}
		});

		return result;
	}

	/**
	 * Modal dialog that turns one placeholder into a concrete ObjectQuantity: the user picks a
	 * quantity from the group, then one object per argument.
	 */
	private static class ObjQuantDlg extends guiDialog
	{
		private final guiComboBox<Quantity> d_quantCB;
		private final ObjectPanel d_objectPnl;

		@SuppressWarnings("unchecked")
		public ObjQuantDlg(Component component, ObjectQuantEntry entry, Predicate<Quantity> filter)
		{
			super(SwingUtilities.getWindowAncestor(component),
				Intl.intl("Choose Quantity"), 9);
			
			// Filter quantities that don't have any valid arguments.
			Predicate<Quantity> argsValid = new Predicate<Quantity>()
			{
				@Override
				public boolean test(Quantity quant)
				{
					for(int i = 0; i < quant.getNumArgs(); i++)
					{
						if(QuantityUtil.getValidArguments(EltaBex.getApp().getMediator(), quant, i).isEmpty())
							return false;
					}
					
					return true;
				}
			};
			
			// Same rule as in getCollapsedObjectEntries: only quantities passing the filter and
			// having valid objects for every argument are offered.
			Predicate<Quantity> validFilter = filter.and(argsValid);
			List<Quantity> filteredQuants = theUtil.filter(Arrays.asList(entry.quantities), validFilter);

			d_quantCB = new guiComboBox(filteredQuants);
			
			d_quantCB.setRenderer(new DefaultListCellRenderer()
			{
				@Override
				public Component getListCellRendererComponent(
					JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
				{
					Component cellRenderer = super.getListCellRendererComponent(
						list, value, index, isSelected, cellHasFocus);

					if(value instanceof Quantity)
					{
						Quantity quantity = (Quantity) value;
						setText(quantity.name);
					}

					return cellRenderer;
				}
			});

			// The listener only runs on later selection changes, after d_objectPnl is assigned
			// below; ObjectPanel's constructor reads d_quantCB, so d_quantCB must be created
			// first.
			d_quantCB.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					// Reacts to SELECTED only, so one selection change rebuilds the rows once
					// instead of also on DESELECTED.
					if(e.getStateChange() == ItemEvent.SELECTED)
					{
						d_objectPnl.update();
						updateLayout();
						pack();
					}
				}
			});

			d_objectPnl = new ObjectPanel();

			updateLayout();
		}

		private void updateLayout()
		{
			// Rows are rebuilt from scratch because the number of arguments changes with the
			// chosen quantity.
			getDialogPane().removeAll();

			GridBagHelper gbh = new GridBagHelper(getDialogPane(), true);

			gbh.addRow(new Object[] { Intl.intl("Quantity:"), d_quantCB });
			
			for(int i = 0; i < d_objectPnl.d_objectLabels.length; i++)
				gbh.addRow(new Object[] { d_objectPnl.d_objectLabels[i] + ":", d_objectPnl.d_objectCBs[i], 1.0 });
			
			gbh.finalizeRows();
		}

		public ObjectQuantity saveData()
		{
			// Arguments are passed in argument order, matching the rows built by ObjectPanel.
			Quantity quant = (Quantity) d_quantCB.getSelectedItem();
			return quant.create(d_objectPnl.saveData());
		}

		private class ObjectPanel extends guiPanel
		{
			private guiComboBox<? extends IPyroObject>[] d_objectCBs;
			private String[] d_objectLabels;

			public ObjectPanel()
			{
				update();
			}

			@SuppressWarnings("unchecked")
			public void update()
			{
				// Holds one combo box and label per argument of the currently selected quantity;
				// the arrays are replaced on each update.
				removeAll();
				
				GridBagHelper gbh = new GridBagHelper(this);

				Quantity quant = (Quantity) d_quantCB.getSelectedItem();

				// Remember the previous selections so they can be restored
				int count = (d_objectCBs == null) ? 0 : d_objectCBs.length;
				IPyroObject[] saved = new IPyroObject[count];

				if(count > 0)
				{
					for(int i = 0; i < d_objectCBs.length; i++)
						saved[i] = (IPyroObject) d_objectCBs[i].getSelectedItem();
				}

				d_objectCBs = new guiComboBox[quant.getNumArgs()];
				d_objectLabels = new String[quant.getNumArgs()];

				for(int i = 0; i < quant.getNumArgs(); i++)
				{
					Collection<? extends IPyroObject> objList =
						QuantityUtil.getValidArguments(EltaBex.getApp().getMediator(), quant, i);

					d_objectCBs[i] = new guiComboBox(Util.sort(objList));

					d_objectCBs[i].setRenderer(new DefaultListCellRenderer()
					{
						@Override
						public Component getListCellRendererComponent(
							JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
						{
							Component cellRenderer = super.getListCellRendererComponent(
								list, value, index, isSelected, cellHasFocus);

							if(value instanceof INamed)
							{
								INamed object = (INamed) value;
								setText(object.getName());
							}

							return cellRenderer;
						}
					});

					// Restores selections position by position when the old object is still valid,
					// e.g. switching between two quantities whose first argument takes the same
					// object keeps that object chosen.
					if(i < saved.length && objList.contains(saved[i]))
						d_objectCBs[i].setSelectedItem(saved[i]);
					
					Class<? extends IPyroObject> type = quant.requiredTypes[i];
					// The row label is the category name of the type the argument requires.
					d_objectLabels[i] = TVEntryPoints.ep(type).getCategoryName();

				}

				gbh.finalizeRows();
			}

			public IPyroObject[] saveData()
			{
				// One element per argument, taken from each combo box's current selection.
				IPyroObject[] result = new IPyroObject[d_objectCBs.length];

				for(int i = 0; i < result.length; i++)
					result[i] = (IPyroObject) d_objectCBs[i].getSelectedItem();

				return result;
			}
		}
	}

	/**
	 * Placeholder item standing for a group of quantities in the collapsed list; it needs at least
	 * one quantity, and its label comes from the first quantity's category.
	 */
	private static class ObjectQuantEntry
	{
		public final Quantity[] quantities;
		public final String typeName;
		public final String comboDesc;

		public ObjectQuantEntry(Quantity... quantities)
		{
			this.quantities = quantities;
			assert quantities[0].category != null;
			typeName = quantities[0].category;
			comboDesc = String.format(Intl.intl("[%s Quantity]..."), typeName);
		}

		@Override
		public String toString()
		{
			return comboDesc;
		}
	}
}
