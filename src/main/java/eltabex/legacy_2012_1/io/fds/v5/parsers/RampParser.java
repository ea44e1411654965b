package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.legacy_2012_1.domain.Ramp;

/**
 * Reads the RAMP records (one point each) of an FDS 5 file. The objects take the ramps they name;
 * ramps that no object of the model takes stay with the model's additional records.
 */
public class RampParser extends AFDS5Parser
{
	private final Map<String, List<FDSParseRecord>> d_records = new LinkedHashMap<>();
	private final Map<String, List<double[]>> d_points = new LinkedHashMap<>();
	private final Map<String, Ramp> d_used = new LinkedHashMap<>();

	public RampParser(FDS5ParsingInfo info)
	{
		super(info, null);
	}

	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("RAMP");
	}

	@Override
	protected boolean process(Params rec) throws FDSRecordFormatException
	{
		String id = rec.takeString("ID");
		Double t = rec.takeDouble("T");
		Double f = rec.takeDouble("F");
		if (id == null || t == null || f == null)
			throw new FDSRecordFormatException(rec.rec, Intl.intl("A RAMP record needs ID, T and F."));
		d_records.computeIfAbsent(id, k -> new ArrayList<>()).add(rec.rec);
		d_points.computeIfAbsent(id, k -> new ArrayList<>()).add(new double[] { t, f });
		return true;
	}

	/** @return the ramp of the given ID, taken by an object of the model; null if the file has none */
	Ramp use(String id)
	{
		List<double[]> points = d_points.get(id);
		if (points == null)
			return null;
		return d_used.computeIfAbsent(id, k -> new Ramp(k, points));
	}

	@Override
	public void postProcess()
	{
		Collection<FDSParseRecord> unused = new ArrayList<>();
		for (Map.Entry<String, List<FDSParseRecord>> e : d_records.entrySet()) {
			if (!d_used.containsKey(e.getKey()))
				unused.addAll(e.getValue());
		}
		if (unused.isEmpty())
			return;
		FDSStringRenderer renderer = new FDSStringRenderer(getParsingInfo().getContainer().getUnprocessedRecords(),
			new FDSRenderProps());
		for (FDSParseRecord rec : unused)
			renderer.render(FDSRenderRecord.fromParseRecord(rec), null);
		getParsingInfo().getContainer().setUnprocessedRecords(renderer.toString());
	}
}
