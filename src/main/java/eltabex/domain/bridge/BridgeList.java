package eltabex.domain.bridge;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's bridge records (zone leaks, duct losses).
 */
public class BridgeList extends Composite<ABridgeObj>
{
	static final long serialVersionUID = 1L;

	public BridgeList()
	{
		// The default display name goes through Intl.intl, like the other model lists' names.
		this(Intl.intl("Bridges"));
	}

	public BridgeList(String name)
	{
		super(name, ABridgeObj.class);
	}
}
