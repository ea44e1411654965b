package eltabex.gui.comboboxes;

import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;

/**
 * Chooses one of the model's heat detector link models.
 */
public class HeatLinkModelComboBox extends PyroComboBox<HeatLinkModel>
{
	/**
	 * Lists the manager's heat link models by name, with no none entry.
	 */
	public HeatLinkModelComboBox(HeatLinkModelMgr mgr)
	{
		super(mgr, HeatLinkModel.class);
	}
}
