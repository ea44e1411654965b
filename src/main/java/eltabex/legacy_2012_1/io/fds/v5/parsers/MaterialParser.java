package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Set;

import eltabex.Intl;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.domain.reaction.Reaction;

/**
 * Reads the MATL and REAC records of an FDS 5 file: the name, and the other fields (and the ramps
 * they name) as parameters.
 */
public class MaterialParser extends AFDS5Parser
{
	public MaterialParser(FDS5ParsingInfo info, RampParser ramps)
	{
		super(info, ramps);
	}

	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("MATL");
		types.add("REAC");
	}

	@Override
	protected boolean process(Params rec) throws FDSRecordFormatException
	{
		String name = rec.takeString("ID");
		if (rec.rec.getType().equals("REAC")) {
			Reaction reac = new Reaction(name);
			keepRest(rec, reac);
			model().reactions.add(reac);
			return true;
		}
		if (name == null)
			throw new FDSRecordFormatException(rec.rec, Intl.intl("A MATL record needs an ID."));
		Material matl = new Material(name);
		keepRest(rec, matl);
		model().matmgr.add(matl);
		return true;
	}
}
