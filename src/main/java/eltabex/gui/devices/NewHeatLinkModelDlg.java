package eltabex.gui.devices;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.gui.NewDlg;

/**
 * Asks for the name of a new heat detector link model; the name must not be in use.
 */
public class NewHeatLinkModelDlg extends NewDlg<HeatLinkModel>
{
	public NewHeatLinkModelDlg(PyroMod mod)
	{
		// New names are checked against the model's heat link models.
		super(mod.getHeatLinkModels(), HeatLinkModel.class, Intl.intl("Heat Detector Link Model"));
	}

	public String getHeatLinkName()
	{
		// The name entered in the dialog.
		return getName();
	}
}
