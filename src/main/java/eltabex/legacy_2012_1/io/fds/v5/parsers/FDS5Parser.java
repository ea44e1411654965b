package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.io.fds.FDSParser;
import eltabex.legacy_2012_1.io.fds.FDSParsingInfo;
import eltabex.legacy_2012_1.io.fds.IFDSRecordParser;

/**
 * Reads an FDS 5 input file into a 2012.1 model. Fields are read as written (FDS 5 has no record
 * specs here); the records of the kinds the model does not hold are kept as FDS text.
 */
public class FDS5Parser extends FDSParser
{
	/** FDS 5 record types the 2012.1 model keeps as text, without a warning. */
	private static final Set<String> KEPT_TYPES = Set.of("CTRL", "INIT", "PART", "SPEC", "ZONE", "MULT", "PROF",
		"CSVF", "TABL", "TREE", "EVAC", "EVHO", "EXIT", "DOOR", "ENTR", "CORR", "EVSS", "PERS", "STRS");

	@Override
	protected FDSParsingInfo createParsingInfo(String filepath, PyroMod model, PyroMod charModel)
	{
		return new FDS5ParsingInfo(filepath, model);
	}

	@Override
	protected List<? extends IFDSRecordParser> createParsers(FDSParsingInfo parsingInfo)
	{
		// createParsingInfo always returns an FDS5ParsingInfo here.
		FDS5ParsingInfo info = (FDS5ParsingInfo) parsingInfo;
		// The ramp and property parsers are made first because the other parsers look up ramps
		// through them, and devices also look up properties.
		RampParser ramps = new RampParser(info);
		PropParser props = new PropParser(info, ramps);
		return Arrays.asList(ramps, new GridParser(info, ramps), new SurfaceParser(info, ramps),
			new MaterialParser(info, ramps), props, new GeomParser(info, ramps), new DeviceParser(info, ramps, props),
			new OutputParser(info, ramps), new SimParamsParser(info, ramps), new KeptRecords());
	}

	@Override
	protected Map<String, FDSRecordSpec> getRecordSpecs()
	{
		// No specs, so fields are read as written, without checks against a record spec.
		return Collections.emptyMap();
	}

	@Override
	protected String getFinishRecType()
	{
		// TAIL ends the input.
		return "TAIL";
	}

	/** Takes TAIL, and keeps the records of the kinds the model does not hold as text. */
	private static class KeptRecords implements IFDSRecordParser
	{
		@Override
		public void getRecordTypes(Set<String> types)
		{
			types.add("TAIL");
			types.addAll(KEPT_TYPES);
		}

		@Override
		public void getUnsupportedFields(String type, Set<String> fields)
		{
		}

		@Override
		public void process(Collection<FDSParseRecord> records, Collection<FDSParseRecord> extras)
		{
			for (FDSParseRecord rec : records) {
				// Records of the kept types go to extras unread and without a warning; TAIL is
				// taken and dropped.
				if (!rec.getType().equals("TAIL"))
					extras.add(rec);
			}
		}

		@Override
		public void postProcess()
		{
		}
	}
}
