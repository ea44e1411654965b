package eltabex.gui.devices;

import eltabex.Intl;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.gui.NewDlg;

/**
 * Asks for the name of a new spray model; the name must not be in use.
 */
public class NewSprayModelDlg extends NewDlg<SprayModel>
{
	public NewSprayModelDlg(SprayModelMgr mgr)
	{
		// New names are checked against the given manager's spray models.
		super(mgr, SprayModel.class, Intl.intl("Spray Model"));
	}

	public String getSprayModelName()
	{
		return getName();
	}
}
