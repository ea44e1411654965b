package eltabex.gui.devices;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.gui.NewDlg;

/**
 * Asks for the name of a new sprinkler link model; the name must not be in use.
 */
public class NewSprinklerLinkModelDlg extends NewDlg<SprinklerLinkModel>
{
	public NewSprinklerLinkModelDlg(PyroMod mod)
	{
		// New names are checked against the model's sprinkler link models.
		super(mod.getSprinklerLinkModels(), SprinklerLinkModel.class, Intl.intl("Sprinkler Link Model"));
	}

	/**
	 * The name entered in the dialog.
	 */
	public String getSprinklerLinkName()
	{
		return getName();
	}
}
