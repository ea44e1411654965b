package eltabex.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.gui.comboboxes.CompositeComboBox;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/**
 * NewGroupDialog - offers a place to take action when a group is created.
 * 
 * 
 * @param <T>
 *            the type of direct children in this group (may be {@link IPyroObject}
 *            to relax the constraint completely)
 */
public class NewGroupDialog<T extends IPyroObject>
 extends
		guiDialog
{
	/**
	 * The mediator is read from the running application when the dialog is built.
	 */
	private PyroMod d_mediator = EltaBex.getApp().getMediator();

	private CompositeComboBox<T> d_group;

	private guiTextField d_newGroupFld;

	public NewGroupDialog(JFrame owner, Composite<T> grp, Composite<T> selectedComposite)
	{
		super(owner, Intl.intl("Create Group"), 9);
		
		d_newGroupFld = new guiTextField(Intl.intl("New Group"));
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e)
			{
				// Focus goes to the name field once, when the window first opens.
				d_newGroupFld.requestFocusInWindow();
			}
		});

		// The combo box offers grp, and presumably its nested groups, as candidate parents for the
		// new group.
		d_group = new CompositeComboBox<T>(grp);

		// if we have some guidance from the rest of the application, let's
		// run with it
		if (selectedComposite != null)
			d_group.setSelectedComposite(selectedComposite);

		guiPanel dlgPane = getDialogPane();
		dlgPane.setLayout(new GridBagLayout());

		// nrow++ in the second call moves the second label and field to the next row.
		int nrow = 0;
		GridBagUtil.add(dlgPane, new guiLabel(Intl.intl("Parent Group")
				+ ":"), 0, nrow, 1, 1, 0, 0, 0,
				0, GridBagConstraints.NONE, 0.0, 0.0,
				GridBagConstraints.WEST);
		GridBagUtil.add(dlgPane, d_group, 1, nrow++, 1, 1, 0,
				6, 0, 0,
				GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);

		GridBagUtil.add(dlgPane, new guiLabel(Intl.intl("Group Name")
				+ ":"), 0, nrow, 1, 1, 6, 0,
				0, 0,
				GridBagConstraints.NONE, 0.0, 0.0,
				GridBagConstraints.WEST);
		GridBagUtil.add(dlgPane, d_newGroupFld, 1, nrow, 1, 1,
				6, 6,
				0, 0,
				GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
	}

	public Composite<T> getParentComposite()
	{
		// The cast is unchecked; it relies on the combo box holding only Composite<T> items built
		// from grp.
		@SuppressWarnings("unchecked")
		Composite<T> selected = (Composite<T>) d_group.getSelectedItem();

		return selected;
	}

	/**
	 * @return the description for the newly created composite object
	 */
	public String getCompositeDescription()
	{
		return d_newGroupFld.getText();
	}

	@Override
	public boolean validateData(boolean closing, boolean opening)
	{
		// Only an exactly empty name is rejected; whitespace passes, and the base check runs only
		// after this one passes.
		if (getCompositeDescription().equals(""))
		{
			showMessageBox(Intl
					.intl("Error: Please enter a name for the group."));
			requestFocusHack();
			return false;
		}
		return super.validateData(closing, opening);
	}
}
