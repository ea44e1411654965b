package eltabex.gui.comboboxes;

import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;

/**
 * Chooses one of the model's smoke detector link models.
 */
public class SmokeLinkModelComboBox extends PyroComboBox<SmokeLinkModel>
{
	/**
	 * Lists the manager's smoke link models by name, with no entry for none.
	 */
	public SmokeLinkModelComboBox(SmokeLinkModelMgr mgr)
	{
		super(mgr, SmokeLinkModel.class);
	}
}
