/*
 * Collects a name for a new object of type T in a modal dialog. The text field starts with a name
 * generated by the name registry that the domain keeps for T. When closing, validateData rejects
 * an empty name, a name already registered for T, or a name given to addReservedName, in that
 * order. Whatever checks it makes, getName returns the field's value.
 */
package eltabex.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashSet;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/**
 * Dialog for naming new objects
 */
public class NewDlg<T extends INamed> extends guiDialog
{
	private final guiTextField d_name; // Entered name for object
	/**
	 * Used only to reach its domain, whose per-type name registry both generates the default name
	 * and answers lookups.
	 */
	private final IPyroObject d_mgr; // domain object
	private final String d_typeDesc;
	private final Class<T> d_type;

	/**
	 * Stays null until the first addReservedName call; validateData treats null as no reserved
	 * names.
	 */
	private Set<String> d_reservedNames;

	/**
	 * NewDlg create new
	 * 
	 * @param mgr
	 *            object whose domain holds the name registry for the type
	 */
	public NewDlg(IPyroObject mgr, Class<T> type, String typeDesc)
	{
		super(Application.getApp().getActiveFrame(), String.format(Intl
				.intl("New %s"), typeDesc), 9);

		d_mgr = mgr;
		d_typeDesc = typeDesc;
		d_type = type;

		// The fields above must be assigned first, since generateUniqueName reads d_mgr and
		// d_type.
		String prop = generateUniqueName();
		d_name = new guiTextField(prop);

		final guiPanel dlgPane = getDialogPane();

		dlgPane.setLayout(new GridBagLayout());

		guiLabel nameLbl = new guiLabel(Intl.intl("Name") + ":");
		GridBagUtil.add(dlgPane, nameLbl, 0, 0, 1, 1, 0, 0,
				6,
				12, GridBagConstraints.NONE, 0.0, 0.0,
				GridBagConstraints.WEST);

		GridBagUtil.add(dlgPane, d_name, 1, 0, 1, 1, 0, 0,
				6, 0);
	}

	public void addReservedName(String name)
	{
		if (d_reservedNames == null)
		{
			d_reservedNames = new HashSet<String>();
		}
		d_reservedNames.add(name);
	}

	public boolean validateData(boolean closing, boolean saving)
	{
		// If the base check fails, this method returns false without showing its own message.
		if (!super.validateData(closing, saving))
			return false;

		String name = d_name.getText();

		// Each failing check shows one message, then focuses the field and selects its text so it
		// can be retyped directly.
		if (d_name.getText().length() < 1)
		{
			showMessageBox(String.format(Intl.intl("You must name the %s."),
					d_typeDesc));
			d_name.requestFocus();
			d_name.selectAll();
			return false;
		}
		else if (nameInUse(name))
		{
			showMessageBox(Intl.intl("Name already in use.")
					+ "\n"
					+ String.format(
							Intl.intl("Each %s must have a unique name."),
							d_typeDesc));
			d_name.requestFocus();
			d_name.selectAll();
			return false;
		}
		else if (d_reservedNames != null && d_reservedNames.contains(name))
		{
			showMessageBox(Intl
					.intl("This name is reserved.  Please choose another."));
			d_name.requestFocus();
			d_name.selectAll();
			return false;
		}

		return true;
	}

	public int doModal()
	{
		return super.doModal();
	}

	public String getName()
	{
		return d_name.getValue();
	}

	/**
	 * @return a name not yet registered for the type
	 */
	private String generateUniqueName()
	{
		// The domain must be a PyroMod, or this cast throws a ClassCastException.
		return ((PyroMod) d_mgr.getDomain()).getNames(d_type).generateName();
	}

	private boolean nameInUse(String name)
	{
		return ((PyroMod) d_mgr.getDomain()).getNames(d_type)
				.isRegistered(name);
	}
}
