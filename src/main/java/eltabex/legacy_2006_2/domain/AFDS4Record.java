package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;

import thunderheadeng.units.UnitDouble;

/**
 * Base of the plain records of a 2006.2 model: one FDS 4 record whose fields the model keeps as
 * read (numbers, logicals, text, or vectors of these).
 */
public abstract class AFDS4Record extends ADomainObject<PyroMod> implements IFDSRenderable, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Insertion order is kept, and both getValues and the FDS record written from this map follow
	 * it.
	 */
	private LinkedHashMap<String, Object> d_values = new LinkedHashMap<>();

	public Object getValue(String field)
	{
		return d_values.get(field);
	}

	/** Sets a field; null clears it. */
	public void setValue(String field, Object value)
	{
		// A null is never stored, so every field present has a value.
		if (value == null)
			d_values.remove(field);
		else
			d_values.put(field, value);
	}

	/** @return the fields by name, in the order read */
	public Map<String, Object> getValues()
	{
		return Collections.unmodifiableMap(d_values);
	}

	@Override
	public void getInputRecords(Collection<FDSInputRecord> records)
	{
		FDSInputRecord rec = new FDSInputRecord();
		rec.setType(getFDSType());
		for (Map.Entry<String, Object> e : d_values.entrySet())
			rec.setValue(e.getKey(), toFDS(e.getValue()));
		records.add(rec);
	}

	/** @return a value as FDS input holds it: numbers with units by their number */
	static Object toFDS(Object v)
	{
		// Only the number is written; no conversion to another unit is done here.
		if (v instanceof UnitDouble)
			return ((UnitDouble) v).getValueNoUnit();
		// Lists are converted element by element, nested ones included, into a new Vector, and the
		// stored list is left untouched.
		if (v instanceof List) {
			Vector<Object> out = new Vector<>();
			for (Object o : (List<?>) v)
				out.add(toFDS(o));
			return out;
		}
		return v;
	}

	@Override
	public Object clone()
	{
		AFDS4Record copy = (AFDS4Record) super.clone();
		// The map is copied so that setValue on the clone leaves the original alone. The values
		// themselves are shared.
		copy.d_values = new LinkedHashMap<>(d_values);
		return copy;
	}
}
