package eltabex.gui.comboboxes;

import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;

/**
 * Chooses one of the model's pressure zones.
 */
public class ZoneComboBox extends PyroComboBox<Zone>
{
	/**
	 * Lists the manager's zones by name, with no entry for none.
	 */
	public ZoneComboBox(ZoneMgr mgr)
	{
		super(mgr, Zone.class);
	}
}
