package eltabex.legacy_2012_1.domain.boundcond.mat;

import eltabex.legacy_2012_1.domain.Composite;

/** The solid materials of a 2012.1 model. */
public class MaterialManager extends Composite<Material>
{
	static final long serialVersionUID = 1L;

	public MaterialManager()
	{
		// A fixed list name that is not passed through Intl.
		super("Materials");
	}
}
