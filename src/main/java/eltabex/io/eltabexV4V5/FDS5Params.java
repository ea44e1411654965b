package eltabex.io.eltabexV4V5;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.Unit;

import eltabex.domain.CustomFDSProps;

import thunderheadeng.units.UnitDouble;

/**
 * The fields of an FDS 5 record being made from FDS 4 values, as FDS text.
 */
class FDS5Params
{
	/**
	 * Insertion order is kept, so record() writes fields in the order they were put; putting a key
	 * again replaces its value in place.
	 */
	private final Map<String, String> d_fields = new LinkedHashMap<>();

	/** Sets a field (nothing for null): numbers, logicals, text, values with units (in {@code unit}), or lists of these. */
	FDS5Params put(String key, Object value, Unit unit)
	{
		if (value != null)
			d_fields.put(key, text(value, unit));
		return this;
	}

	FDS5Params put(String key, Object value)
	{
		return put(key, value, null);
	}

	boolean isEmpty()
	{
		return d_fields.isEmpty();
	}

	CustomFDSProps toProps()
	{
		return CustomFDSProps.get(d_fields);
	}

	/** @return the record with the given type and these fields, as FDS text */
	String record(String type)
	{
		StringBuilder b = new StringBuilder("&").append(type);
		String sep = " ";
		for (Map.Entry<String, String> e : d_fields.entrySet()) {
			b.append(sep).append(e.getKey()).append('=').append(e.getValue());
			sep = ", ";
		}
		return b.append(" /\n").toString();
	}

	static String text(Object v, Unit unit)
	{
		if (v instanceof String)
			return "'" + ((String) v).replace("'", "''") + "'";
		if (v instanceof Boolean)
			return (Boolean) v ? ".TRUE." : ".FALSE.";
		if (v instanceof UnitDouble)
			return Double.toString(unit != null ? ((UnitDouble) v).getValue(unit) : ((UnitDouble) v).getValueNoUnit());
		// Integer is tested before Number so that whole numbers keep no decimal point: 3 gives
		// "3", but a Long 3 gives "3.0".
		if (v instanceof Integer)
			return v.toString();
		if (v instanceof Number)
			return Double.toString(((Number) v).doubleValue());
		if (v instanceof List) {
			StringBuilder b = new StringBuilder();
			for (Object o : (List<?>) v)
				b.append(b.length() > 0 ? "," : "").append(text(o, unit));
			return b.toString();
		}
		return String.valueOf(v);
	}
}
