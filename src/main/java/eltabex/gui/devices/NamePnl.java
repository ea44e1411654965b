/*
 * Shows one name field for a device and checks it against the domain's registered device names.
 * The field starts with a valid name generated from the default name. load records the name being
 * edited, and save returns the field text untrimmed.
 */
package eltabex.gui.devices;

import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.gui.IGridBagAdder;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

public class NamePnl extends guiPanel implements IGridBagAdder {

	private final PyroMod d_pyMod;
	/**
	 * Stays null until load, so before load no text matches it and every name goes through the
	 * full checks.
	 */
	private String d_loadedName;
	private final guiTextField d_nameFld;

	public NamePnl(PyroMod domain, String defName) {

		d_pyMod = domain;
		
		d_nameFld = new guiTextField(d_pyMod.getNames(IDevice.class)
				.generateValidName(defName));
		
		GridBagHelper helper = new GridBagHelper(this);
		add(helper);
		helper.finalizeRows();
		
	}
	
	public void add(GridBagHelper helper) {

		helper.addRow(Intl.intl("Name:"), d_nameFld, 0, 1.0);
		
	}

	public guiTextField getNameField() {
		
		return d_nameFld;
		
	}
	
	protected void setDefaultName(String s) {
		
		d_nameFld.setText(d_pyMod.getNames(IDevice.class).generateValidName(s));
		
	}

	public void load(String name) {
		
		d_nameFld.setText(name);
		d_loadedName = name;
		
	}
	
	public String save() {
		
		return d_nameFld.getText();
		
	}

	@Override
	public boolean validateData(boolean showWarning, boolean takeFocus) {

		if (!super.validateData(showWarning, takeFocus))
			return false;
		
		// An exact, untrimmed match with the loaded name passes. Otherwise re-saving an existing
		// device would fail the duplicate check against its own name.
		if (d_nameFld.getText().equals(d_loadedName))
			return true;
		
		String name = d_nameFld.getText().trim();
		
		// Blank or whitespace-only names are rejected, because the text was trimmed above.
		if (name.length() < 1) {

			if (showWarning)
				guiDialog.showInvalidEntryMessage(SwingUtilities
						.getWindowAncestor(d_nameFld),
						Intl.intl("Please enter a name."));

			if (takeFocus)
				d_nameFld.requestFocus();

			return false;
		}

		// The trimmed name is looked up. So "A " entered while "A" exists is rejected, even though
		// save would return "A " with the space.
		if (d_pyMod.getNames(IDevice.class).isRegistered(name)) {

			if (showWarning)
				guiDialog.showInvalidEntryMessage(
						SwingUtilities.getWindowAncestor(d_nameFld),
						String.format(Intl
							.intl("There is already a device named %s.\n"
								+ "Please enter another name."), name));

			if (takeFocus)
				d_nameFld.requestFocus();

			return false;
			
		}


		return true;
	}

}
