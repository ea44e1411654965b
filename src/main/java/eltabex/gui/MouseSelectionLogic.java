package eltabex.gui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JPopupMenu;

import eltabex.PyroMod;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Actions;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Turns mouse events on a figure into selection changes on the mediator's selection model and
 * raises the matching context menu.
 */
public class MouseSelectionLogic
{
	private final PyroMod d_mediator;

	private final Component d_parentComp;

	/**
	 * Only objects passing this filter ever reach the selection model; everything else in a hit
	 * list is dropped first.
	 */
	private static final Predicate<Object> s_selectFilter = new Predicate<Object>()
	{
		@Override
		public boolean test(Object candidate)
		{
			return isSelectable(candidate);
		}
	};

	public MouseSelectionLogic(PyroMod mediator, Component parentComp)
	{
		d_mediator = mediator;
		d_parentComp = parentComp;
	}

	/**
	 * Handles selection logic in a manner that is aware of the mouse button and
	 * mouse events.
	 * <p>
	 * Selections are made based on the {@linkplain #isSelectable(Object)
	 * type} of the objects.
	 * <p>
	 * In the case of the <em>meta</em> key being held (the popup trigger), this
	 * will be interpreted based on if anything is selected at all, and if the
	 * item is not selected, this will signal the {@link EltaBexSelectionModel}
	 * to select it before returning, otherwise, if the selected elements are
	 * still selected, the selection model will be left as is. In either case,
	 * the appropriate popup will be made visible.
	 * 
	 * @param e
	 *            the event, only type information is retrieved, no modification
	 *            is made
	 * @param targets
	 *            targets to act on, the first will be handled
	 */
	public void handleSelectionSingle(MouseEvent e,
			Collection<Integer> selectedVertices, Object... targets)
	{
		handleSelectionSingle(e, selectedVertices, Arrays.asList(targets));
	}

	/**
	 * @see #handleSelectionSingle(MouseEvent, Collection, Object...)
	 * @param e
	 *            the event, only type information is retrieved, no modification
	 *            is made
	 * @param targets
	 * @param selectedVertices
	 *            set of selected vertices on this figure for multi-node
	 *            selection
	 */
	public void handleSelectionSingle(MouseEvent e,
			Collection<Integer> selectedVertices, Collection<?> targets)
	{
		Object co = null;

		// Targets are filtered before choosing, so the first selectable target wins even if
		// non-selectable ones come ahead of it.
		Collection<?> hits = theUtil.filter(targets, s_selectFilter);

		if (!hits.isEmpty())
		{
			co = hits.iterator().next();
		}

		if (e.getButton() == MouseEvent.BUTTON1)
		{
			// A left click on empty space passes an empty list, which clears the selection unless
			// control is held.
			handleSelectionClick(e, selectedVertices,
					co == null ? Collections.EMPTY_LIST : Arrays.asList(co));
			if (e.getClickCount() == 2)
			{
				// Invoke later so that this processes after the above
				// mouse-selection handling has finished
				EventQueue.invokeLater(new Runnable()
				{
					public void run()
					{
						Actions.editSelectedNode();
					}
				});
			}
		}
		else if (e.isMetaDown())
		{
			// raise selection context menu
			EltaBexSelectionModel selModel = d_mediator
					.getSelectionModel();
			// When nothing selectable was hit, co is null and the list holds one null;
			// handleSelectionClick skips nulls, so this just clears the selection (unless control
			// is held) before the popup.
			if (co == null || !selModel.isSelected(co))
			{
				handleSelectionClick(e, selectedVertices,
						Arrays.asList(co));
			}
			// The popup is built from the whole current selection, not just the clicked object, so
			// a right click on an already selected item keeps a multi-selection intact.
			showPopup(e, d_mediator.getSelectionModel().getSelection());
		}
	}

	/**
	 * @see #handleSelectionSingle(MouseEvent, Collection, Object...)
	 */
	public void handleSelectionMultiple(MouseEvent e,
			Collection<Integer> selectedVertices, Object... targets)
	{
		handleSelectionMultiple(e, selectedVertices, Arrays.asList(targets));
	}

	/**
	 * @see #handleSelectionSingle(MouseEvent, Collection, Object...)
	 * @param e
	 *            the event, only type information is retrieved, no modification
	 *            is made
	 * @param targets
	 */
	public void handleSelectionMultiple(MouseEvent e,
			Collection<Integer> selectedVertices, Collection<?> targets)
	{
		Collection<?> hits = theUtil.filter(targets, s_selectFilter);

		// Unlike the single variant, every button applies the click first, so a meta click also
		// changes the selection before the popup opens.
		handleSelectionClick(e, selectedVertices, hits);

		if (e.isMetaDown())
		{
			// The popup here covers only the hits of this click, not the full selection.
			showPopup(e, hits);
		}
	}

	private void showPopup(MouseEvent e, Collection<?> selectedObjects)
	{
		JPopupMenu menu = Actions.getContextMenu(selectedObjects);

		// No menu is shown when Actions returns null for this set of objects.
		if (menu != null)
		{
			menu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	/**
	 * Applies a click on the given objects to the selection model.
	 * <p>
	 * With alt held, the parents of the clicked objects are used instead. With
	 * control held, already selected objects are deselected and the rest of the
	 * selection is kept; otherwise the selection is replaced. When an object is
	 * deselected, its selected ancestors are deselected too and their other
	 * members are selected in their place.
	 * 
	 * @param e
	 *            a mouse event of which, only the state will be read (alt and
	 *            control modifier masks)
	 * @param clicked
	 *            the objects that are being clicked
	 */
	private void handleSelectionClick(final MouseEvent e,
			final Collection<Integer> selectedVertices, Collection<?> clicked)
	{
		EltaBexSelectionModel model = d_mediator.getSelectionModel();

		// Identity sets keep click order and compare by reference, so distinct objects that are
		// equal() are still tracked separately.
		Set<Object> select = new LinkedIdentityHashSet();
		Set<Object> deselect = new LinkedIdentityHashSet();

		for (Object o : clicked)
		{
			if (e.isAltDown() && o instanceof IPyroObject)
			{
				// so alt was pressed, select parent
				o = ((IPyroObject) o).getParent();
				assert o != null && !(o instanceof PyroMod);
			}

			// Only a control click on an already selected object toggles it off; every other click
			// selects.
			boolean selectObject = (e.isControlDown() && model.isSelected(o)) ? false
					: true;

			if (selectObject && o != null)
			{
				select.add(o);
			}
			else if (o != null)
			{
				deselect.add(o);
			}
		}

		// add parents to existing selection to (nicely) cascade up selection's
		// parents
		Set<Object> parentObjects = new LinkedIdentityHashSet();

		for (IPyroObject dd : theUtil
				.filter(deselect, IPyroObject.class))
		{
			IPyroObject pierootor = dd.getParent();
			// Walks up while ancestors are selected, so deselecting one child also drops every
			// selected group above it.
			while (pierootor != null && model.isSelected(pierootor))
			{
				parentObjects.add(pierootor);
				pierootor = pierootor.getParent();
			}
		}

		// The ancestors go into the deselect set before the member loop, so ancestors and clicked
		// objects are never re-added as members.
		deselect.addAll(parentObjects);

		for (Object o : parentObjects)
		{
			// add the direct children, unless they are marked for deselection
			IPyroObject colored = (IPyroObject) o;
			Collection<IPyroObject> members = colored.getMembers();

			for (Object colorize : members)
			{
				// Each remaining member of a deselected ancestor is selected directly, so
				// deselecting one child leaves its siblings selected.
				if (!deselect.contains(colorize))
				{
					select.add(colorize);
				}
			}
		}

		// Updates are paused so that clearing, deselecting and selecting reach listeners as one
		// change.
		d_mediator.pauseUpdates();
		if (!e.isControlDown())
			model.clearSelection();

		// Deselect runs before select; an object in both sets therefore ends up selected.
		model.deselectAll(deselect);
		model.selectAll(select);

		d_mediator.resumeUpdates();
	}

	/**
	 * Determines if the specified object can be selected.
	 * 
	 * @param candidate
	 *            any object at all
	 * @return <code>true</code> if the specified object is currently selectable
	 */
	private static boolean isSelectable(Object candidate)
	{
		// all IPyroObjects can be selected
		return candidate instanceof IPyroObject;
	}
}
