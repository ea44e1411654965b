package eltabex.gui.comboboxes;

import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.DeviceManager;

/**
 * Chooses one of the model's dry pipes.
 */
public class DryPipeComboBox extends PyroComboBox<DryPipe>
{
	/**
	 * Lists the manager's dry pipes by name, with no entry for none.
	 */
	public DryPipeComboBox(DeviceManager mgr)
	{
		super(mgr, DryPipe.class);
	}
}
