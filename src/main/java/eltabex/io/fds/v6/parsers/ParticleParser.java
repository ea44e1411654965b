/*
 * Builds a Particle for each PART record and adds it to the container's particle list. process
 * picks the particle type, output, colouring, drag and size distribution. Solid and liquid
 * particles are remembered with their records. postProcess then attaches the surface named by
 * SURF_ID or the species named by SPEC_ID, looking them up in the container as it stands at that
 * point. Device and control inputs are queued on the shared PinConnParser for later wiring.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.DropletColoring;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.common.ParticleQuantityMap;

import thunderheadeng.units.UnitDouble;

public class ParticleParser extends AFDS6Parser
{
	private final PinConnParser d_pinConns;
	/**
	 * Insertion-ordered maps from the source record to its particle, filled in process and read in
	 * postProcess to resolve SURF_ID and SPEC_ID.
	 */
	private Map<FDSParseRecord, Particle> d_partsWithSurfs = new LinkedHashMap<>();
	private Map<FDSParseRecord, Particle> d_partsWithSpecs = new LinkedHashMap<>();
	
	public ParticleParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns)
	{
		super(parsingInfo);
		d_pinConns = pinConns;
	}

	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("PART");
	}
	@Override
	public void getUnsupportedFields(String type, Map<String, String> fields)
	{
		fields.put("BREAKUP",					"UNSUPPORTED");
		fields.put("BREAKUP_CNF_RAMP_ID",		"UNSUPPORTED");
		fields.put("BREAKUP_DISTRIBUTION",		"UNSUPPORTED");
		fields.put("BREAKUP_GAMMA_D",			"UNSUPPORTED");
		fields.put("BREAKUP_RATIO",				"UNSUPPORTED");
		fields.put("BREAKUP_SIGMA_D",			"UNSUPPORTED");
		fields.put("CHECK_DISTRIBUTION",		"UNSUPPORTED");
		fields.put("CNF_RAMP_ID",				"UNSUPPORTED");
		fields.put("COMPLEX_REFRACTIVE_INDEX",	"UNSUPPORTED");
		fields.put("FREE_AREA_FRACTION",		"UNSUPPORTED");
		fields.put("N_STRATA",					"UNSUPPORTED");
		fields.put("ORIENTATION",				"UNSUPPORTED");
		fields.put("PERMEABILITY",				"UNSUPPORTED");
		fields.put("PROP_ID",					"UNSUPPORTED");
		fields.put("QUANTITIES_SPEC_ID",		"UNSUPPORTED");
		fields.put("RADIATIVE_PROPERTY_TABLE",	"UNSUPPORTED");
		fields.put("REAL_REFRACTIVE_INDEX",		"UNSUPPORTED");
		fields.put("SURFACE_TENSION",			"UNSUPPORTED");
		fields.put("HORIZONTAL_VELOCITY",		"UNSUPPORTED");
		fields.put("VERTICAL_VELOCITY",			"UNSUPPORTED");
	}

	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		String name = (String)rec.get("ID", false);
		// A name that fails checkName rejects the whole record before any particle is built.
		if (!checkName(rec, name)) return false;

		Particle.Type type = null;
		if (type == null)
		{
			// The order gives precedence: MASSLESS makes a tracer even if SPEC_ID or SURF_ID is
			// also present, and SPEC_ID beats SURF_ID. A record with none of the three is an
			// error.
			if (rec.getBoolean("MASSLESS", true)) type = Particle.Type.TRACER;
			else if (rec.getString("SPEC_ID", true) != null) type = Particle.Type.LIQUID;
			else if (rec.getString("SURF_ID", true) != null) type = Particle.Type.SOLID;
			else throw new FDSRecordFormatException(rec,
					Intl.intl("Particle invalid. Must specify SPEC_ID, SURF_ID, or MASSLESS=.TRUE."));
		}
		
		// If SAMPLING_FACTOR is unset, the sample count defaults to 10.
		Output out = parseOutput(rec, 10);

		IColoring coloring = parseColoring(getParsingInfo(), rec);
		
		Particle part = new Particle(name, type, out, coloring);
		part.setFYI(rec.getString("FYI", false));
		part.setStatic(rec.getBoolean("STATIC", true));
		
		if (part.getType() == Particle.Type.SOLID)
		{
			parseDrag(rec, part);
			d_partsWithSurfs.put(rec, part);
		}
		if (part.getType() == Particle.Type.LIQUID)
		{
			d_partsWithSpecs.put(rec, part);
		}

		parseSizeDistribution(getParsingInfo(), rec, part);
		parseCustomFDSProps(part, rec);
		
		// A duplicate or conflicting particle returns here, so it is never added to the list or
		// wired to inputs. It may already sit in the surface or species map, though.
		int existsStatus = existsStatus(rec, part, Particle.class);
		if (existsStatus != 0) return convertToReturn(existsStatus);

		getContainer().getPartList().add(part);
		flagObjectAdded(part);

		markSingleInputForRetrieval(rec, part, d_pinConns, "DEVC_ID", "CTRL_ID");
		
		return true;
	}

	/**
	 * QUANTITIES takes precedence over RGB or COLOR. Unknown quantity names are warned about and
	 * dropped, so a list with only unknown names yields a DropletColoring with an empty list. With
	 * no colour either, the result is null.
	 */
	private static IColoring parseColoring(FDSParsingInfo info, FDSParseRecord rec)
	{
		if (rec.contains("QUANTITIES"))
		{
			List<String> quantities = rec.getList("QUANTITIES", false);
			List<Integer> pyroVals = new ArrayList<Integer>(quantities.size());
			for (String quantity : quantities)
			{
				Integer pyroVal = ParticleQuantityMap.getPyroVal(quantity);
				if (pyroVal == null)
				{
					info.addWarning(rec, String.format(Intl.intl("Unknown particle coloring quantity, %s."),
							quantity), Intl.intl("Ignoring coloring quantity."));
				}
				else pyroVals.add(pyroVal);
			}
			return new DropletColoring(pyroVals);
		}
		else
		{
			Color color = parseColor(info, rec, "RGB", "COLOR", null, false);
			if (color != null) return new ConstColoring(color);
		}
		return null;
	}

	private static void parseSizeDistribution(FDSParsingInfo info, FDSParseRecord rec, Particle part)
	{
		UnitDouble diameter = rec.getUnitDouble("DIAMETER", true);
	
		// MONODISPERSE uses only DIAMETER. Otherwise DISTRIBUTION picks the distribution, and a
		// name other than the three handled leaves the particle's distribution unset.
		if (rec.getBoolean("MONODISPERSE", true)) part.setConstDistribution(diameter);
		else
		{
			UnitDouble minDia = rec.getUnitDouble("MINIMUM_DIAMETER", true);
			UnitDouble maxDia = rec.getUnitDouble("MAXIMUM_DIAMETER", true);
			String distStr = rec.getString("DISTRIBUTION", true);
			if (distStr.equals("ROSIN-RAMMLER"))
			{
				Double gammaD = rec.getDouble("GAMMA_D", true);
				part.setRosinRammler(diameter, minDia, maxDia, gammaD);
			}
			else if (distStr.equals("LOGNORMAL"))
			{
				Double sigmaD = rec.getDouble("SIGMA_D", false);
				part.setLognormal(diameter, minDia, maxDia, sigmaD);
			}
			else if (distStr.equals("ROSIN-RAMMLER-LOGNORMAL"))
			{
				Double gammaD = rec.getDouble("GAMMA_D", true);
				part.setRosinRammlerLognormal(diameter, minDia, maxDia, gammaD);
				
				// SIGMA_D is not used for this distribution; keep it as an unknown property
				if (rec.contains("SIGMA_D"))
				{
					// The value is stored as a one-element string list so it is kept with the
					// record's unknown properties.
					rec.addUnknownProp("SIGMA_D", Arrays.asList(new String[] {Double.toString(rec.getDouble("SIGMA_D"))}));
				}
			}
		}
	}

	/**
	 * DRAG_COEFFICIENT is applied after DRAG_LAW, so when both are present the drag becomes COEF.
	 * An unrecognised DRAG_LAW string leaves the drag unchanged.
	 */
	private static void parseDrag(FDSParseRecord rec, Particle p)
	{
		if (rec.contains("DRAG_LAW"))
		{
			String lawStr = rec.getString("DRAG_LAW", true);
			if (lawStr.equals("SPHERE")) p.setDrag(Particle.Drag.SPHERE);
			else if (lawStr.equals("CYLINDER")) p.setDrag(Particle.Drag.CYLINDER);
			else if (lawStr.equals("SCREEN")) p.setDrag(Particle.Drag.SCREEN);
		}
		if (rec.contains("DRAG_COEFFICIENT"))
		{
			p.setDrag(Particle.Drag.COEF);
			p.setDragCoef(rec.getDouble("DRAG_COEFFICIENT"));
		}
		if (rec.contains("DENSE_VOLUME_FRACTION"))
		{
			p.setDenseVolumeFraction(rec.getDouble("DENSE_VOLUME_FRACTION", true));
		}
	}
	

	@Override
	public void postProcess() throws FDSRecordFormatException
	{
		// associate stored surfaces with particle
		SurfaceManager mgr = getContainer().getSurfaceMgr();
		for (Map.Entry<FDSParseRecord, Particle> e : d_partsWithSurfs.entrySet())
		{
			if (!e.getKey().contains("SURF_ID")) continue;
			// The surface comes from the container's SurfaceManager at post-processing time rather
			// than while the PART record was read.
			e.getValue().setSurface(mgr.get(e.getKey().getString("SURF_ID", true)));
		}
		
		// associate stored species with particle
		ExSpecList exSpecs = getContainer().getExSpecList();
		for (Map.Entry<FDSParseRecord, Particle> e : d_partsWithSpecs.entrySet())
		{
			if (!e.getKey().contains("SPEC_ID")) continue;
			
			ExSpec s = exSpecs.get(e.getKey().getString("SPEC_ID", true));
			// The species name is looked up in three steps: a user-defined species first, then a
			// predefined one, otherwise the particle's species is set to null.
			if (s != null) e.getValue().setSpecies(s);
			else if (ExSpecList.getPredefinedSpecies(e.getKey().getString("SPEC_ID", true)) != null)
				e.getValue().setSpecies(ExSpecList.getPredefinedSpecies(e.getKey().getString("SPEC_ID", true)));
			else e.getValue().setSpecies(null);
		}
		
		// The base post-processing runs only after surfaces and species are attached.
		super.postProcess();
	}


	private static Output parseOutput(FDSParseRecord rec, int defCount1d)
	{
		// -1 from getInteger marks the field as absent. For example, a missing SAMPLING_FACTOR
		// with defCount1d 10 gives count1d 10.
		int count1d = rec.getInteger("SAMPLING_FACTOR", true);
		if (count1d == -1) count1d = defCount1d;
		return new Output(rec.getUnitDouble("AGE", true), count1d);
	}
}
