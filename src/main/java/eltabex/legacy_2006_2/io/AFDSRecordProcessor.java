package eltabex.legacy_2006_2.io;

import java.awt.Color;
import java.util.List;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.domain.PartRecord;
import eltabex.io.fds.v6.FDS6Colors;

import thunderheadeng.util.Warning;

/**
 * Base of the readers of FDS 4 records into a 2006.2 model.
 */
public abstract class AFDSRecordProcessor implements FDSRecordProcessor
{
	private final FDSParsingInfo d_info;

	protected AFDSRecordProcessor(FDSParsingInfo info)
	{
		d_info = info;
	}

	protected FDSParsingInfo getParsingInfo()
	{
		return d_info;
	}

	protected PyroMod getContainer()
	{
		return d_info.getContainer();
	}

	protected void addWarning(FDSInputRecord record, String warning, String action)
	{
		// The prefix looks like "in.fds, 12: &OBST: ", or just "&OBST: " without debug info.
		String where = record.getDebugInfo() != null ? record.getDebugInfo().getFilename() + ", " + record.getDebugInfo().getStartLine()
			+ ": " : "";
		d_info.addWarning(new Warning(where + "&" + record.getType() + ": " + warning, action));
	}

	/**
	 * Handles a record that cannot be read: at debug level 0 the error stops the read, otherwise it
	 * is reported and the record stays with the additional records.
	 *
	 * @return false, the record not being taken
	 */
	protected boolean failed(FDSInputRecord record, FDSRecordFormatException e) throws FDSRecordFormatException
	{
		// Level 0 turns any bad record into a failed read.
		if (d_info.getDebugLevel() == 0)
			throw e;
		d_info.addWarning(new Warning(e.getMessage(), "Kept in the additional records section."));
		return false;
	}

	protected void flagPyroTypeAffected(Class type)
	{
		d_info.flagPyroTypeAffected(type);
	}

	/**
	 * @return the colour of the record: RGB (fractions 0 to 1, or 0 to 255) or a COLOR name; null
	 *         if it has none (or COLOR is INVISIBLE)
	 */
	protected Color parseColor(FDSInputRecord record) throws FDSRecordFormatException
	{
		Object rgb = record.getValue("RGB");
		if (rgb instanceof List && ((List<?>) rgb).size() == 3) {
			double[] c = new double[3];
			for (int i = 0; i < 3; i++)
				c[i] = ((Number) ((List<?>) rgb).get(i)).doubleValue();
			// All three at most 1 means fractions: (0.5, 1, 0) becomes (128, 255, 0). So RGB=1,1,0
			// meant as 0-255 is read as yellow.
			double f = c[0] <= 1 && c[1] <= 1 && c[2] <= 1 ? 255 : 1;
			return new Color(clamp(c[0] * f), clamp(c[1] * f), clamp(c[2] * f));
		}
		Object name = record.getValue("COLOR");
		// INVISIBLE yields no colour; GeomProcessor hides the object instead.
		if (name instanceof String && !"INVISIBLE".equals(name)) {
			Color c = FDS6Colors.getColor((String) name);
			if (c == null)
				throw new FDSRecordFormatException(record, "Unknown COLOR: " + name);
			return c;
		}
		return null;
	}

	private static int clamp(double v)
	{
		// Rounds, then limits to 0..255: 300 gives 255, -4 gives 0.
		return (int) Math.max(0, Math.min(255, Math.round(v)));
	}

	/** @return the object of the given type and ID in the model or the models it may refer to, null if none */
	protected Object getResource(String id, Class<?> type)
	{
		for (PyroMod m : models()) {
			// Only PartRecord is looked up; any other type gives null.
			if (type == PartRecord.class && m.ser.d_partList.get(id) != null)
				return m.ser.d_partList.get(id);
		}
		return null;
	}

	private List<PyroMod> models()
	{
		List<PyroMod> out = new java.util.ArrayList<>(d_info.getDependencies());
		// The filled model goes first, so its records win over same-ID ones in the dependencies.
		out.add(0, d_info.getContainer());
		return out;
	}
}
