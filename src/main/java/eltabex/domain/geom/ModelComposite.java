package eltabex.domain.geom;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * A group of model objects (and groups); the model's root group holds all geometry.
 */
public class ModelComposite extends Composite<IModelObj> {
	static final long serialVersionUID = 1L;

	public ModelComposite() {
		this(Intl.intl("Group"));
	}

	public ModelComposite(String name) {
		super(name, IModelObj.class);
	}
}
