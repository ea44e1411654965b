package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Set;

import eltabex.Intl;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.domain.devices.DeviceProp;

/**
 * Reads the PROP records of an FDS 5 file into the list of their kind: sprinkler links, heat or
 * smoke detectors by QUANTITY, the others (nozzles, sprays) as spray models.
 */
public class PropParser extends AFDS5Parser
{
	public PropParser(FDS5ParsingInfo info, RampParser ramps)
	{
		super(info, ramps);
	}

	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("PROP");
	}

	@Override
	protected boolean process(Params rec) throws FDSRecordFormatException
	{
		String name = rec.takeString("ID");
		if (name == null)
			throw new FDSRecordFormatException(rec.rec, Intl.intl("A PROP record needs an ID."));
		DeviceProp prop = new DeviceProp(name);
		keepRest(rec, prop);
		String qty = prop.getParams().getProps().get("QUANTITY");
		qty = qty == null ? "" : qty.replace("'", "").replace("\"", "").trim();
		if (qty.equals("SPRINKLER LINK TEMPERATURE"))
			model().sprkLinkModels.add(prop);
		else if (qty.equals("LINK TEMPERATURE"))
			model().heatLinkModels.add(prop);
		else if (qty.equals("CHAMBER OBSCURATION"))
			model().smokeLinkModels.add(prop);
		else
			model().sprayModels.add(prop);
		return true;
	}

	/** @return the property of the given name, of any kind; null if none */
	DeviceProp find(String name)
	{
		DeviceProp p = model().sprkLinkModels.get(name);
		if (p == null)
			p = model().heatLinkModels.get(name);
		if (p == null)
			p = model().smokeLinkModels.get(name);
		return p != null ? p : model().sprayModels.get(name);
	}
}
