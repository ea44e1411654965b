package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Set;

import eltabex.Intl;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.domain.Grid;

import thunderheadeng.geometry.objs.AABoxGeom;

/** Reads the MESH records of an FDS 5 file. */
public class GridParser extends AFDS5Parser
{
	public GridParser(FDS5ParsingInfo info, RampParser ramps)
	{
		super(info, ramps);
	}

	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("MESH");
	}

	@Override
	protected boolean process(Params rec) throws FDSRecordFormatException
	{
		String name = rec.takeString("ID");
		double[] ijk = rec.takeDoubles("IJK", 3);
		AABoxGeom box = takeBox(rec);
		if (ijk == null || box == null)
			throw new FDSRecordFormatException(rec.rec, Intl.intl("A MESH record needs IJK and XB."));
		Grid grid = new Grid(name, box, new int[] { (int) ijk[0], (int) ijk[1], (int) ijk[2] }, rec.takeColor());
		keepRest(rec, grid);
		model().grids.add(grid);
		return true;
	}
}
