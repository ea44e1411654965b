/*
 * Logic AND control whose default name is the localized "and" string.
 */
package eltabex.domain.controls;

import eltabex.Intl;

public class AndOp extends ALogicOp
{
	static final long serialVersionUID = 1L;

	@Override
	protected String getDefaultName()
	{
		return Intl.intl("and");
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof AndOp && super.equals(o);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() + 54851981;
	}

	@Override
	public boolean isEquiv(Object o)
	{
		return equals(o);
	}

	@Override
	public boolean isWire()
	{
		// With fewer than two connected inputs there is nothing to combine, so the control acts as
		// a wire.
		return getInputPin().getConnections().size() < 2;
	}
}
