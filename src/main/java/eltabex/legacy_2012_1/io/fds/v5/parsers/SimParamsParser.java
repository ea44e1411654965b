package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Map;
import java.util.Set;

import eltabex.domain.CustomFDSProps;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.domain.Ramp;
import eltabex.legacy_2012_1.domain.quantity.Quantity;

/**
 * Reads the one-of-a-kind records of an FDS 5 file (HEAD, TIME, MISC, DUMP, RADI) into the
 * simulation parameters; the Plot3D quantities of DUMP go to the Plot3D output. A second record of
 * a type adds its fields to the first.
 */
public class SimParamsParser extends AFDS5Parser
{
	public SimParamsParser(FDS5ParsingInfo info, RampParser ramps)
	{
		super(info, ramps);
	}

	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("HEAD");
		types.add("TIME");
		types.add("MISC");
		types.add("DUMP");
		types.add("RADI");
	}

	@Override
	protected boolean process(Params rec) throws FDSRecordFormatException
	{
		String type = rec.rec.getType();
		if (type.equals("DUMP")) {
			for (String key : rec.keys()) {
				if (!key.startsWith("PLOT3D_QUANTITY"))
					continue;
				for (String q : rec.takeStrings(key))
					model().plot3d.add(Quantity.ref(Quantity.get(q)));
			}
		}
		for (Map.Entry<String, Ramp> e : takeRamps(rec).entrySet())
			model().simParams.addRamp(type, e.getKey(), e.getValue());
		CustomFDSProps old = model().simParams.getRecords().get(type);
		model().simParams.setRecord(type, CustomFDSProps.union(old, rec.rest()));
		return true;
	}
}
