package eltabex.gui.comboboxes;

import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;

/**
 * Chooses one of the model's solid materials.
 */
public class MaterialComboBox extends PyroComboBox<Material>
{
	/**
	 * Lists the manager's materials by name, with no entry for none.
	 */
	public MaterialComboBox(MaterialManager mgr)
	{
		super(mgr, Material.class);
	}
}
