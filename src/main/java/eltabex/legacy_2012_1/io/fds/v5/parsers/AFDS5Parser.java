package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.domain.ARecordObject;
import eltabex.legacy_2012_1.domain.Ramp;
import eltabex.legacy_2012_1.domain.Serialized;
import eltabex.legacy_2012_1.io.fds.FDSParsingInfo;
import eltabex.legacy_2012_1.io.fds.IFDSRecordParser;

import thunderheadeng.geometry.objs.AABoxGeom;

/**
 * Base of the readers of FDS 5 records into a 2012.1 model: a record it does not take, or one
 * with an error (reported as a warning), stays with the model's additional records.
 */
public abstract class AFDS5Parser implements IFDSRecordParser
{
	private final FDSParsingInfo d_info;
	private final RampParser d_ramps;

	protected AFDS5Parser(FDSParsingInfo info, RampParser ramps)
	{
		d_info = info;
		d_ramps = ramps;
	}

	protected FDSParsingInfo getParsingInfo()
	{
		return d_info;
	}

	protected Serialized model()
	{
		return d_info.getContainer().ser;
	}

	@Override
	public void getUnsupportedFields(String type, Set<String> fields)
	{
	}

	@Override
	public void process(Collection<FDSParseRecord> records, Collection<FDSParseRecord> extras) throws FDSParseException
	{
		for (FDSParseRecord rec : records) {
			try {
				if (!process(new Params(rec)))
					extras.add(rec);
			} catch (FDSRecordFormatException e) {
				d_info.addWarning(rec, e.getMessage(), Intl.intl("Adding to additional records section."));
				extras.add(rec);
			}
		}
	}

	/** @return whether the record was taken into the model */
	protected abstract boolean process(Params rec) throws FDSRecordFormatException;

	@Override
	public void postProcess() throws FDSParseException
	{
	}

	protected void addWarning(Params rec, String warning, String action)
	{
		d_info.addWarning(rec.rec, warning, action);
	}

	/** Takes XB as a box, with the bounds put in order; @return null if absent */
	protected static AABoxGeom takeBox(Params rec) throws FDSRecordFormatException
	{
		double[] xb = rec.takeDoubles("XB", 6);
		if (xb == null)
			return null;
		return new AABoxGeom(new Point3d(Math.min(xb[0], xb[1]), Math.min(xb[2], xb[3]), Math.min(xb[4], xb[5])),
			new Point3d(Math.max(xb[0], xb[1]), Math.max(xb[2], xb[3]), Math.max(xb[4], xb[5])), 0);
	}

	/**
	 * Moves the remaining fields of the record into the object, with the ramps its ramp fields
	 * (RAMP_..., ..._RAMP) name in place of their IDs.
	 */
	protected void keepRest(Params rec, ARecordObject obj)
	{
		Map<String, Ramp> ramps = takeRamps(rec);
		obj.setRamps(ramps);
		obj.setParams(rec.rest());
	}

	/** Takes the ramp fields whose ramps the file defines; @return the ramps by field */
	protected Map<String, Ramp> takeRamps(Params rec)
	{
		Map<String, Ramp> ramps = new LinkedHashMap<>();
		for (String key : rec.keys()) {
			if (!key.startsWith("RAMP_") && !key.endsWith("_RAMP"))
				continue;
			String[] ids = rec.takeStrings(key);
			Ramp ramp = ids != null && ids.length == 1 ? d_ramps.use(ids[0]) : null;
			if (ramp != null)
				ramps.put(key, ramp);
			else
				addWarning(rec, String.format(Intl.intl("%1$s names a ramp the file does not define."), key),
					Intl.intl("Ignoring the field."));
		}
		return ramps;
	}
}
