package eltabex.gui.comboboxes;

import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;

/**
 * Chooses one of the model's sprinkler link models.
 */
public class SprinklerLinkModelComboBox extends PyroComboBox<SprinklerLinkModel>
{
	/**
	 * Lists the manager's sprinkler link models by name, with no entry for none.
	 */
	public SprinklerLinkModelComboBox(SprinklerLinkModelMgr mgr)
	{
		super(mgr, SprinklerLinkModel.class);
	}
}
