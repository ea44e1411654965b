/*
 * Comparison control whose default name is the localized "greater" string; its threshold and pins
 * come from ADblCompareOp.
 */
package eltabex.domain.controls;

import eltabex.Intl;

import thunderheadeng.units.UnitDouble;

public class DblGreaterThanOp extends ADblCompareOp
{
	static final long serialVersionUID = 1L;

	public DblGreaterThanOp(UnitDouble n)
	{
		super(n);
	}

	@Override
	protected String getDefaultName()
	{
		return Intl.intl("greater");
	}

	public boolean equals(Object o)
	{
		// Requiring this exact subtype keeps it unequal to a less-than control with the same
		// threshold.
		return o instanceof DblGreaterThanOp && super.equals(o);
	}

	public int hashCode()
	{
		return super.hashCode() + 53780365;
	}

	@Override
	public boolean isEquiv(Object o)
	{
		return equals(o);
	}
}
