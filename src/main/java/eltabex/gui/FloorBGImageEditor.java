package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import eltabex.Intl;
import eltabex.domain.Floor;

import thunderheadeng.util.Disposable;

/**
 * Shows whether a floor has a background image, with buttons to edit the image (through an
 * {@link EditBGImageAction}) and to remove it. Serves as table cell editor and renderer.
 */
public class FloorBGImageEditor extends JPanel
{
	private static final long serialVersionUID = 1L;

	/** Edits the background image of a floor, for instance in a dialog over the model view. */
	public interface EditBGImageAction extends Disposable
	{
		/** @return true when the floor's image was changed */
		boolean editFloor(Floor floor);
	}

	private final EditBGImageAction d_action;
	private final JLabel d_label = new JLabel();
	private final JButton d_editBtn = new JButton(PyroGuiUtil.loadEltaBexIcon("ConfigureBackgroundImage16.gif"));
	private final JButton d_deleteBtn = new JButton(Intl.intl("X"));
	private final List<ActionListener> d_editedListeners = new ArrayList<ActionListener>();
	private final List<ActionListener> d_deletedListeners = new ArrayList<ActionListener>();
	private Floor d_floor;

	public FloorBGImageEditor(Floor floor, EditBGImageAction action)
	{
		super(new BorderLayout());
		d_action = action;
		d_editBtn.setToolTipText(Intl.intl("Edit the background image"));
		d_deleteBtn.setToolTipText(Intl.intl("Remove the background image"));
		d_editBtn.addActionListener(e -> edit());
		d_deleteBtn.addActionListener(e -> delete());
		JPanel btns = new JPanel(new BorderLayout());
		btns.setOpaque(false);
		btns.add(d_editBtn, BorderLayout.WEST);
		btns.add(d_deleteBtn, BorderLayout.EAST);
		add(d_label, BorderLayout.CENTER);
		add(btns, BorderLayout.EAST);
		// Sets the label and the delete button from the starting floor.
		setEditingFloor(floor);
	}

	public JButton getEditButton()
	{
		return d_editBtn;
	}

	public JButton getDeleteButton()
	{
		return d_deleteBtn;
	}

	public Floor getEditingFloor()
	{
		return d_floor;
	}

	public void setEditingFloor(Floor floor)
	{
		d_floor = floor;
		// A null floor shows None and disables delete, like a floor without an image.
		boolean has = floor != null && floor.getBgImage() != null;
		d_label.setText(has ? Intl.intl("Image") : Intl.intl("None"));
		d_deleteBtn.setEnabled(has);
	}

	/** @param l told when the image was edited */
	public void addFloorEditedListener(ActionListener l)
	{
		d_editedListeners.add(l);
	}

	/** @param l told when the image was removed */
	public void addFloorDeletedListener(ActionListener l)
	{
		d_deletedListeners.add(l);
	}

	private void edit()
	{
		// A null floor does nothing, and listeners hear of an edit only when the action reports a
		// change.
		if (d_floor != null && d_action.editFloor(d_floor))
		{
			// Refreshes the label and delete button before listeners run, so they see the new
			// state.
			setEditingFloor(d_floor);
			fire(d_editedListeners, "edited");
		}
	}

	private void delete()
	{
		if (d_floor == null)
			return;
		// Removing clears the floor's image directly, without going through the action.
		d_floor.setBgImage(null);
		setEditingFloor(d_floor);
		fire(d_deletedListeners, "deleted");
	}

	private void fire(List<ActionListener> ls, String cmd)
	{
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd);
		// Iterates over a copy, so a listener may add listeners while it is being told.
		for (ActionListener l : new ArrayList<ActionListener>(ls))
			l.actionPerformed(e);
	}
}
