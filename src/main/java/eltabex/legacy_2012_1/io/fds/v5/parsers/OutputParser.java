package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.domain.output.Isosurface;
import eltabex.legacy_2012_1.domain.output.PlanarSlice;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;

import thunderheadeng.units.UnitDouble;

/**
 * Reads the output records of an FDS 5 file: planar slices (SLCF with PBX, PBY or PBZ; others stay
 * as written), boundary quantities (BNDF) and isosurfaces (ISOF).
 */
public class OutputParser extends AFDS5Parser
{
	private static final String[] PLANES = { "PBX", "PBY", "PBZ" };

	public OutputParser(FDS5ParsingInfo info, RampParser ramps)
	{
		super(info, ramps);
	}

	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("SLCF");
		types.add("BNDF");
		types.add("ISOF");
	}

	@Override
	protected boolean process(Params rec) throws FDSRecordFormatException
	{
		String type = rec.rec.getType();
		if (type.equals("SLCF")) {
			for (int p = 0; p < 3; p++) {
				if (!rec.has(PLANES[p]))
					continue;
				double loc = rec.takeDouble(PLANES[p]);
				PlanarSlice slice = new PlanarSlice(p, new UnitDouble(loc, SI.METER), takeQuantity(rec), true);
				keepRest(rec, slice);
				model().slices.add(slice);
				return true;
			}
			return false;
		}
		IQuantity qty = takeQuantity(rec);
		if (type.equals("BNDF")) {
			model().boundaryOutput.add(qty, rec.rest());
			return true;
		}
		List<Double> values = new ArrayList<>();
		for (int i = 1; rec.has("VALUE(" + i + ")"); i++)
			values.add(rec.takeDouble("VALUE(" + i + ")"));
		double[] v = new double[values.size()];
		for (int i = 0; i < v.length; i++)
			v[i] = values.get(i);
		Isosurface isof = new Isosurface(qty, v);
		keepRest(rec, isof);
		model().isosurfaces.add(isof);
		return true;
	}

	private static IQuantity takeQuantity(Params rec) throws FDSRecordFormatException
	{
		String qty = rec.takeString("QUANTITY");
		if (qty == null)
			throw new FDSRecordFormatException(rec.rec, String.format(Intl.intl("A %s record needs a QUANTITY."), rec.rec.getType()));
		return Quantity.ref(Quantity.get(qty));
	}
}
