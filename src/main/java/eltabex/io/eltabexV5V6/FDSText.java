package eltabex.io.eltabexV5V6;

import java.util.Map;

import eltabex.domain.CustomFDSProps;

/**
 * FDS 6 input text built record by record.
 */
class FDSText
{
	private final StringBuilder d_text = new StringBuilder();
	private StringBuilder d_rec;

	/** Starts a record of the given type. */
	FDSText begin(String type)
	{
		d_rec = new StringBuilder("&").append(type);
		return this;
	}

	/** Adds a field (skipped when the value is null): text, number, logical, or arrays of those. */
	FDSText field(String key, Object value)
	{
		if (value != null)
			d_rec.append(' ').append(key).append('=').append(render(value)).append(',');
		return this;
	}

	/** Adds fields kept as written. */
	FDSText fields(CustomFDSProps props)
	{
		// Values go out unquoted, exactly as stored.
		for (Map.Entry<String, String> e : props.getProps().entrySet())
			d_rec.append(' ').append(e.getKey()).append('=').append(e.getValue()).append(',');
		return this;
	}

	/** Ends the record. */
	void end()
	{
		// Fields leave a trailing comma, and dropping it gives &OBST XB=0,1 /. A record with no
		// fields ends in its type name and is kept whole.
		if (d_rec.charAt(d_rec.length() - 1) == ',')
			d_rec.setLength(d_rec.length() - 1);
		d_text.append(d_rec).append(" /\n");
		d_rec = null;
	}

	/** Adds text that is already FDS records. */
	void append(String records)
	{
		d_text.append(records).append('\n');
	}

	@Override
	public String toString()
	{
		return d_text.toString();
	}

	private static String render(Object v)
	{
		if (v instanceof String)
			return "'" + ((String) v).replace("'", "''") + "'";
		if (v instanceof Boolean)
			return (Boolean) v ? ".TRUE." : ".FALSE.";
		if (v instanceof double[]) {
			StringBuilder b = new StringBuilder();
			for (double d : (double[]) v)
				b.append(b.length() > 0 ? "," : "").append(number(d));
			return b.toString();
		}
		if (v instanceof int[]) {
			StringBuilder b = new StringBuilder();
			for (int i : (int[]) v)
				b.append(b.length() > 0 ? "," : "").append(i);
			return b.toString();
		}
		if (v instanceof String[]) {
			StringBuilder b = new StringBuilder();
			for (String s : (String[]) v)
				b.append(b.length() > 0 ? "," : "").append(render(s));
			return b.toString();
		}
		if (v instanceof Double)
			return number((Double) v);
		return v.toString();
	}

	private static String number(double d)
	{
		// Whole numbers under 1e15 print in plain form: 1e7 gives 10000000.0 where Double.toString
		// gives 1.0E7.
		return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) + ".0" : Double.toString(d);
	}
}
