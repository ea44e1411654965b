/*
 * Configures the generic FDS parser for FDS 6 input. It supplies the ordered list of record
 * parsers, the record specs, the parsing-info type, and TAIL as the record that ends parsing. All
 * parsers share one FDS6ParsingInfo, and several parsers are handed to other parsers' constructors
 * so they can share state. After the base parse, wires are removed from the input pins of every
 * extracted signal sink.
 */
package eltabex.io.fds.v6.parsers;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.Util;
import eltabex.domain.signals.ISignalSink;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParser;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.IFDSRecordParser;
import eltabex.io.fds.v6.FDS6Const;

public class FDS6Parser extends FDSParser
{
	@Override
	protected List<? extends IFDSRecordParser> createParsers(FDSParsingInfo parsingInfo)
	{
		// The cast holds because createParsingInfo below always returns an FDS6ParsingInfo.
		FDS6ParsingInfo info = (FDS6ParsingInfo)parsingInfo;
		
		// These parsers are created up front because other parsers take them as constructor
		// arguments. The same instances also go into the list, so both refer to the same state.
		ExSpecParser specParser = new ExSpecParser(info);
		PinConnParser pinConnParser = new PinConnParser(info);
		ControlParser ctrlParser = new ControlParser(info, pinConnParser);
		PropParser propParser = new PropParser(info);
		ZoneParser zoneParser = new ZoneParser(info);
		SimParamsParser miscParser = new SimParamsParser(info);
		VentParser ventParser = new VentParser(info, pinConnParser, specParser);
		
		// Parsers run in this order
		return Arrays.asList(new IFDSRecordParser[] {
				new MultParser(info),
				new GridParser(info),
				zoneParser,
				new RampParser(info),
				new TableParser(info),
				specParser,
				new ParticleParser(info, pinConnParser),
				new ReactionParser(info),
				new InitParser(info, pinConnParser),
				new MaterialParser(info),
				new SurfaceParser(info, zoneParser),
				new HvacParser(info, pinConnParser, ventParser),
				ctrlParser, // control
				propParser,
				new DeviceParser(info, pinConnParser, propParser),				
				miscParser,
				new ObstParser(info, pinConnParser, miscParser),
				new HoleParser(info, pinConnParser),
				ventParser,
				new ProfParser(info),
				new IsofParser(info),
				new Plot3dParser(info),
				new BoundaryParser(info, propParser),
				new SliceParser(info),
				new StatisticsParser(info),
				pinConnParser,
				new PinConnFinisher(info, pinConnParser, ctrlParser),				
				new RampFinisher(info, pinConnParser),
				new TailParser()
				});		
	}

	@Override
	protected FDSParsingInfo createParsingInfo(String filePath, PyroMod pm, PyroMod refMod)
	{
		return new FDS6ParsingInfo(filePath, pm, refMod);
	}
	
	@Override
	protected Map<String, FDSRecordSpec> getRecordSpecs()
	{
		return FDS6Const.getRecordSpecs(false);
	}

	@Override
	protected String getFinishRecType()
	{
		return "TAIL";
	}
	
	@Override
	protected void parseRecords(List<FDSParseRecord> records, String filePath, FDSParsingInfo info)
		throws IOException, FDSParseException
	{		
		// The base class runs the parsers first; wire removal must follow, because it walks the
		// objects that parsing extracted.
		super.parseRecords(records, filePath, info);
		
		for (IPyroObject obj: info.getParseResult().extractedObjs)
		{
			if (obj instanceof ISignalSink)
			{
				// Every extracted ISignalSink loses the wires on its input pin, whatever their
				// source.
				Util.deleteWires(((ISignalSink)obj).getInputPin());
			}
		}
	}
	
	/**
	 * Registers TAIL, the finish record type, as handled so that it is recognised; processing it
	 * does nothing.
	 */
	private static class TailParser implements IFDSRecordParser
	{
		@Override
		public void getRecordTypes(Set<String> recordTypes) {
			recordTypes.add("TAIL");
		}

		@Override
		public void process(Collection<FDSParseRecord> extractedRecords, Collection<FDSParseRecord> failedRecords) throws FDSRecordFormatException {
			// nop
		}

		@Override
		public void getUnsupportedFields(String recType, Map<String, String> unsupFields) {
			// nop
		}

		@Override
		public void postProcess() {	
			// nop			
		}
	}
}
