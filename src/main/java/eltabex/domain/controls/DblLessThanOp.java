/*
 * Comparison control whose default name is the localized "less" string; its threshold and pins
 * come from ADblCompareOp.
 */
package eltabex.domain.controls;

import eltabex.Intl;

import thunderheadeng.units.UnitDouble;

public class DblLessThanOp extends ADblCompareOp
{
	static final long serialVersionUID = 1L;

	public DblLessThanOp(UnitDouble n)
	{
		super(n);
	}

	@Override
	protected String getDefaultName()
	{
		return Intl.intl("less");
	}

	public boolean equals(Object o)
	{
		// Requiring this exact subtype keeps it unequal to a greater-than control with the same
		// threshold.
		return o instanceof DblLessThanOp && super.equals(o);
	}

	public int hashCode()
	{
		return super.hashCode() + 422735;
	}

	@Override
	public boolean isEquiv(Object o)
	{
		return equals(o);
	}
}
