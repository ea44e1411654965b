package eltabex.domain.controls;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's named controls (bridges), in order.
 */
public class ControlMgr extends Composite<ControlBridge>
{
	static final long serialVersionUID = 1L;

	public ControlMgr()
	{
		// The default display name goes through Intl.intl, like the other model lists' names.
		this(Intl.intl("Controls"));
	}

	public ControlMgr(String name)
	{
		super(name, ControlBridge.class);
	}
}
