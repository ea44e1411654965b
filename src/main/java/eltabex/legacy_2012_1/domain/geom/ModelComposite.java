package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;

/** A group of geometric objects of a 2012.1 model (the model's root group and its sub-groups). */
public class ModelComposite extends Composite<IPyroObject>
{
	static final long serialVersionUID = 1L;

	public ModelComposite(String name)
	{
		super(name);
	}
}
