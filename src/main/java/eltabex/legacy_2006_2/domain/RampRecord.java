/*
 * Holds one point of a named ramp and writes it as an FDS 4 RAMP record. T and F are converted at
 * write time into the FDS units for the stored unit kinds. Only the name can change after
 * construction. equals compares the name, T and F but ignores the unit kinds.
 */
package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.io.FDSInputRecord;

import thunderheadeng.units.UnitDouble;

/**
 * A point of a ramp of a 2006.2 model (FDS 4 RAMP record): the ramp's ID, T and F, with the unit
 * kinds of T and F.
 */
public class RampRecord implements IFDSRenderable, Serializable, Cloneable
{
	static final long serialVersionUID = 1L;

	private String d_name;
	private final UnitDouble d_t;
	private final UnitDouble d_f;
	private final int d_tUnit;
	private final int d_fUnit;

	public RampRecord(String name, UnitDouble t, UnitDouble f, int tUnit, int fUnit)
	{
		d_name = name;
		d_t = t;
		d_f = f;
		d_tUnit = tUnit;
		d_fUnit = fUnit;
	}

	public String getName()
	{
		return d_name;
	}

	public void setName(String name)
	{
		d_name = name;
	}

	public UnitDouble getT()
	{
		return d_t;
	}

	public UnitDouble getF()
	{
		return d_f;
	}

	@Override
	public String getFDSType()
	{
		return "RAMP";
	}

	@Override
	public void getInputRecords(Collection<FDSInputRecord> records)
	{
		FDSInputRecord rec = new FDSInputRecord();
		rec.setType("RAMP");
		rec.setValue("ID", d_name);
		// The unit kind is turned into a unit only here, so T and F may be held in any compatible
		// unit until they are written.
		rec.setValue("T", d_t.getValue(FdsSISystem.getInstance().getUnit(d_tUnit)));
		rec.setValue("F", d_f.getValue(FdsSISystem.getInstance().getUnit(d_fUnit)));
		records.add(rec);
	}

	@Override
	public Object clone()
	{
		try {
			// Copies the fields only, so the clone shares its T and F objects; setName on the
			// clone leaves the original's name unchanged.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// This class implements Cloneable, so this exception cannot arise.
			throw new AssertionError(e);
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof RampRecord))
			return false;
		RampRecord r = (RampRecord) o;
		return d_name.equals(r.d_name) && d_t.equals(r.d_t) && d_f.equals(r.d_f);
	}

	@Override
	public int hashCode()
	{
		// The hash uses only the name and T, which equals also compares, so records that are equal
		// always hash alike.
		return d_name.hashCode() * 31 + d_t.hashCode();
	}
}
