package eltabex.gui.comboboxes;

import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;

/**
 * Chooses one of the model's species.
 */
public class ExSpecComboBox extends PyroComboBox<ExSpec>
{
	/**
	 * No entry for none, and nothing is selected at first.
	 */
	public ExSpecComboBox(ExSpecList mgr)
	{
		super(mgr, ExSpec.class);
	}

	/**
	 * @param sel the species selected first
	 * @param nullName when not null, the name of a first entry for none
	 */
	public ExSpecComboBox(ExSpecList mgr, ExSpec sel, String nullName)
	{
		super(mgr, ExSpec.class, sel, nullName);
	}
}
