package eltabex.legacy_2006_2.domain;

import java.util.Vector;

import thunderheadeng.units.UnitDouble;

/** An isosurface output of a 2006.2 model (FDS 4 ISOF record): quantity, values and sampling interval. */
public class IsofRecord extends AFDS4Record
{
	private static final long serialVersionUID = 1L;

	/** @param dtsam the sampling interval, null for FDS's */
	public IsofRecord(Vector<UnitDouble> values, String quantity, UnitDouble dtsam)
	{
		setValue("QUANTITY", quantity);
		// Values are numbered from 1 in list order: VALUE(1), VALUE(2), and so on. An empty list
		// sets none.
		for (int i = 0; i < values.size(); i++)
			setValue("VALUE(" + (i + 1) + ")", values.get(i));
		setValue("DTSAM", dtsam);
	}

	@Override
	public String getFDSType()
	{
		return "ISOF";
	}
}
