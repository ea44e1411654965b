/*
 * Turns each OBST record into an Obstruction and hands it, with any copies from MULT_ID, to
 * addObjects. process reads the box from XB, the face surfaces, the colour, evacuation, option
 * flags, bulk density and texture origin, then device and control links and custom properties.
 * Option flags the record leaves unset fall back to the OBST defaults held by the shared
 * SimParamsParser. Device and control inputs are only queued on the shared PinConnParser for later
 * wiring.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public class ObstParser extends AFDSObjParser
{
	private final SimParamsParser d_spParser;
	private final PinConnParser d_pinConns;

	public ObstParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns, SimParamsParser spParser)
	{
		super(parsingInfo);
		d_pinConns = pinConns;
		d_spParser = spParser;
	}

	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("OBST");
	}
	@Override
	public void getUnsupportedFields(String type, Map<String, String> fields)
	{
		fields.put("BNDF_FACE",		"UNSUPPORTED");
		fields.put("OVERLAY",		"UNSUPPORTED");
	}

	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		String name = generateName(rec, "ID", Intl.intl("Obstruction"));
		
		AABoxGeom geom = parseXBGeom(rec, "OBST", "XB", true);
		Surface[] faceSurfs = getSurfs(rec);
		Obstruction o = new Obstruction(name, GeomNodeUtil.newNode(geom), faceSurfs);


		Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
		// This is an identity comparison with the sentinel from parseColor. A match hides the
		// obstruction and clears its colours instead of storing a colour.
		if (color == INVISIBLE_COLOR)
		{
			o.setVisible(false);
			o.setColors((Color)null);
		}
		else o.setColors(color);
		
		o.setEvac(parseEvac(rec, "EVACUATION", "MESH_ID"));
		
		// option bit flags: THICKEN, BNDF_OBST, PERMIT_HOLE, ALLOW_VENT, OUTLINE, REMOVABLE
		parseOption(rec, o, 1, "THICKEN");
		// THICKEN and BNDF_OBST use parseOption and can inherit the simulation-wide defaults; the
		// four flags below take the record value straight into the option mask.
		parseOption(rec, o, 16, "BNDF_OBST");
		o.setOptions(4, rec.getBoolean("PERMIT_HOLE", true));
		o.setOptions(8, rec.getBoolean("ALLOW_VENT", true));
		o.setOptions(32, rec.getBoolean("OUTLINE", true));
		o.setOptions(64, rec.getBoolean("REMOVABLE", true));

		UnitDouble bulkDensity = rec.getUnitDouble("BULK_DENSITY", true);
		// A zero or negative value means no bulk density is stored.
		if (bulkDensity.getValueNoUnit() > 0) o.setBulkDensity(bulkDensity);
		
		o.setTextureOrigin(parseTexLoc(rec, geom.min, "OBST", "TEXTURE_ORIGIN"));

		markSingleInputForRetrieval(rec, o, d_pinConns, "DEVC_ID", "CTRL_ID");
		parseCustomFDSProps(o, rec);
		
		// v1 is passed as the name and v2 as the list of objects to add, which includes the
		// obstruction or its copies.
		Pair multResult = applyMult(rec, "MULT_ID", o);
		addObjects((String)multResult.v1, (List)multResult.v2);
		
		return true;
	}

	/**
	 * When the record omits the parameter (null), the bit is taken from the OBST defaults mask.
	 * For example, option 16 with defaults 17 gives 17 & 16 == 16, so the option is on.
	 */
	private void parseOption(FDSParseRecord rec, IObstruction o, int option, String optionParam)
	{
		Boolean val = rec.getBoolean(optionParam, false);
		if (val == null) o.setOptions(option, (d_spParser.getObstDefaults() & option) == option);
		else o.setOptions(option, val);
	}

	/**
	 * SURF_ID wins over SURF_IDS, which wins over SURF_ID6; with none present the default material
	 * is used. Each id is looked up through getSurfaceSafe with the obstruction surface filter.
	 */
	private Surface[] getSurfs(FDSParseRecord rec) throws FDSRecordFormatException
	{
		Surface[] surfs;
		Predicate checker = Obstruction.getSurfaceFilter();
		if (rec.contains("SURF_ID"))
		{
			String surfID = rec.getString("SURF_ID", false);
			Surface surf = getSurfaceSafe(rec, surfID, checker);
			surfs = new Surface[] {surf};
		}
		else if (rec.contains("SURF_IDS"))
		{
			FDSArray surfIDs = rec.getArray("SURF_IDS", false);
			// The three ids fill six entries: the second id fills the first four, the third id the
			// fifth, and the first id the sixth.
			surfs = new Surface[] {
					getSurfaceSafe(rec, (String)surfIDs.get(1), checker),
					getSurfaceSafe(rec, (String)surfIDs.get(1), checker),
					getSurfaceSafe(rec, (String)surfIDs.get(1), checker),
					getSurfaceSafe(rec, (String)surfIDs.get(1), checker),
					getSurfaceSafe(rec, (String)surfIDs.get(2), checker),
					getSurfaceSafe(rec, (String)surfIDs.get(0), checker)};
		}
		else if (rec.contains("SURF_ID6"))
		{
			FDSArray surfIDs = rec.getArray("SURF_ID6", false);
			surfs = new Surface[] {
					getSurfaceSafe(rec, (String)surfIDs.get(0), checker),
					getSurfaceSafe(rec, (String)surfIDs.get(1), checker),
					getSurfaceSafe(rec, (String)surfIDs.get(2), checker),
					getSurfaceSafe(rec, (String)surfIDs.get(3), checker),
					getSurfaceSafe(rec, (String)surfIDs.get(4), checker),
					getSurfaceSafe(rec, (String)surfIDs.get(5), checker)};
		}
		else
		{
			Surface surf = getDefaultMat();
			surfs = new Surface[] {surf};
		}
		
		// Six identical surfaces collapse to a single-element array, so a uniform obstruction
		// looks the same as one given by SURF_ID.
		if (surfs.length > 1 && GeomUtil.isUniform(surfs)) surfs = new Surface[] {surfs[0]};
		return surfs;
	}
}
