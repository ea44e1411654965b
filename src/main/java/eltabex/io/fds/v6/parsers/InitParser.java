/*
 * Turns each FDS INIT record into model objects: an InitRegion when DENSITY, TEMPERATURE or
 * MASS_FRACTION is given, particle clouds when PART_ID is given, or both kinds from one record.
 * process sends the record to processAsInitRegion and processAsPartCloud, gathers what they
 * return, then marks a DEVC_ID or CTRL_ID input on each periodically inserting cloud and parses
 * custom properties on every produced object. For particles, the particle, count, geometry,
 * insertion mode and DX/DY/DZ offsets are parsed in that order. When there is no geometry, clouds
 * are made by filling every grid through FillGridsWithPartsTask.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;
import eltabex.domain.tasks.FillGridsWithPartsTask;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;

public class InitParser extends AFDSObjParser
{
	/**
	 * Handed to markSingleInputForRetrieval for clouds whose insertion is periodic.
	 */
	private final PinConnParser pinConnParser;


	public InitParser(FDS6ParsingInfo info, PinConnParser pinConnParser)
	{
		super(info);
		this.pinConnParser = pinConnParser;
	}


	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("INIT");
	}


	@Override
	public void getUnsupportedFields(String type, Map<String, String> unsupported)
	{
		// The same INIT fields are reported whatever record type is passed in.
		unsupported.put("DIAMETER",                  "UNSUPPORTED");
		unsupported.put("HEIGHT",                    "UNSUPPORTED");
		unsupported.put("HRRPUV",                    "UNSUPPORTED");
		unsupported.put("PARTICLE_WEIGHT_FACTOR",    "UNSUPPORTED");
		unsupported.put("RADIUS",                    "UNSUPPORTED");
		unsupported.put("SHAPE",                     "UNSUPPORTED");
		unsupported.put("UVW",                       "UNSUPPORTED");
	}


	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		// These reads only choose which branches run; each helper reads the fields again itself.
		UnitDouble density = rec.getUnitDouble("DENSITY");
		UnitDouble temperature = rec.getUnitDouble("TEMPERATURE");
		List<UnitDouble> mf = rec.getList("MASS_FRACTION", false);
		String partId = rec.getString("PART_ID");
		List<IPyroObject> objs = new ArrayList<IPyroObject>();

		// Any one of the three fields is enough for a region, and a record that also has PART_ID
		// produces clouds as well.
		if (density != null || temperature != null || mf != null)
		{
			objs.addAll( processAsInitRegion(rec) );
		}

		if (partId != null)
		{
			objs.addAll( processAsPartCloud(rec) );
		}

		/*
		 * Print a warning and do nothing if INIT did not produce any
		 * objects.
		 */
		if (objs.isEmpty())
		{
			addWarning(rec,
				Intl.intl("Could not extract any data from INIT record."),
				Intl.intl("Adding INIT record to <b>Additional Records</b>.")
			);
			// The warning is only reached when both branches came back empty, for example when
			// PART_ID names no known particle and no region field is set.
			return false;
		}

		// Periodic insertion may be driven by a device or control
		for (PartCloud partCloud : Hierarchy.flatten(objs, PartCloud.class))
		{
			// InsertOnce clouds take no input. Hierarchy.flatten picks the clouds out of objs,
			// which may also hold regions.
			if (partCloud.getInsertion() instanceof PartCloud.InsertPeriodically)
			{
				markSingleInputForRetrieval(
					rec,
					partCloud,
					pinConnParser,
					"DEVC_ID",
					"CTRL_ID"
				);
			}
		}

		// Parse custom properties
		for (ICustomFDSPropsContainer cust :
				Hierarchy.flatten(objs, ICustomFDSPropsContainer.class))
		{
			// Runs on every object from both branches, including each MULT_ID copy.
			parseCustomFDSProps(cust, rec);
		}

		return true;
	}



	/**
	 * Builds one InitRegion over XB, or over the union of all grid bounds when XB is absent, sets
	 * its density, temperature and extra species, then expands it by MULT_ID and returns the
	 * copies.
	 */
	protected Collection<? extends IPyroObject> processAsInitRegion(FDSParseRecord rec)
		throws FDSRecordFormatException
	{
		UnitDouble density = rec.getUnitDouble("DENSITY");
		UnitDouble temperature = rec.getUnitDouble("TEMPERATURE");
		List<UnitDouble> mf = rec.getList("MASS_FRACTION", false);
		List<String> specIds = rec.getList("SPEC_ID", false);

		String name = rec.getString("ID");
		if (name == null || name.isEmpty())
		{
			// Falls back from ID to the record comment; the second check then catches a comment
			// that is blank after trimming.
			name = rec.getComment().trim();
		}
		if (name == null || name.isEmpty())
		{
			name = Intl.intl("Init Region");
		}

		AABoxGeom xyz = parseXBGeom(rec, "INIT", "XB", false);
		if (xyz == null)
		{
			// Use full domain if none is specified
			AABox box = new AABox();
			// Without XB the region spans every grid, so it covers the whole domain.
			for (Grid g : getParsingInfo().getContainer().getGridManager().flatten()) {
				box.add(g.getBounds());
			}
			xyz = new AABoxGeom(box);
		}

		// Collect data
		InitRegion init = new InitRegion(name, xyz);
		init.setDensity(density);
		init.setTemperature(temperature);

		if (mf != null)
		{
			// Keyed by the ExSpec objects themselves.
			Map<ExSpec, UnitDouble> rslt = new LinkedIdentityHashMap<ExSpec, UnitDouble>(mf.size());

			for (int i = 0; i < mf.size(); i++)
			{
				UnitDouble val = mf.get(i);
				// Zero or missing fractions are skipped silently, and i still counts them, so
				// SPEC_ID stays matched by position. E.g. MASS_FRACTION=0.1,0,0.2 with
				// SPEC_ID=A,B: entry 2 is skipped and entry 3 has no SPEC_ID, giving the warning
				// "Species 3".
				if (val == null || val.getValueNoUnit() == 0)
				{
					continue;
				}

				// A mass fraction without a matching SPEC_ID is reported as not found
				String specId = (specIds != null && i < specIds.size()) ? specIds.get(i) : null;
				ExSpec spec = specId == null ? null : getContainer().getExSpecList().get(specId);
				if (spec == null)
				{
					// The warning numbers species from 1, while i counts from 0.
					addWarning(
						rec,
						String.format(Intl.intl("Species %d could not be found."), i+1),
						String.format(Intl.intl("Ignoring species %d."), i+1)
					);
					continue;
				}

				rslt.put(spec, val);
			}

			init.setExtraSpecies(rslt);
		}

		// Apply MULT_ID
		Pair<String, List<InitRegion>> mult = applyMult(rec, "MULT_ID", init);
		// Registers the copies under the name applyMult returns; the same copies are the result.
		addObjects(mult.v1, mult.v2);

		return mult.v2;
	}



	/**
	 * Builds particle clouds for PART_ID and returns them; it returns an empty list if the
	 * particle or the count is missing.
	 */
	protected Collection<? extends IPyroObject> processAsPartCloud(FDSParseRecord rec)
		throws FDSRecordFormatException
	{
		// Sanity check PART_ID
		String partId = rec.getString("PART_ID");
		Particle p = findParticle(rec, partId);
		// findParticle has already warned.
		if (p == null)
		{
			return Collections.emptyList();
		}

		// Extract particle count
		PartCloud.IDropletCount count = parseParticleCount(rec);
		// Null means neither N_PARTICLES nor N_PARTICLES_PER_CELL had a non-zero value.
		if (count == null)
		{
			addWarning(rec,
				Intl.intl("No particle count is specified."),
				Intl.intl("Ignoring INIT particles.")
			);
			return Collections.emptyList();
		}

		/*
		 * If no name is specified, fall back on the comment, then on the
		 * particle ID.
		 */
		String name = rec.getString("ID");
		if (name == null || name.isEmpty())
		{
			name = rec.getComment().trim();
		}
		if (name == null || name.isEmpty())
		{
			// Last fallback is the particle ID, unlike regions, which use a fixed label.
			name = partId;
		}

		// Null when neither XYZ nor XB is present.
		IGeom geom = parseParticleGeom(rec);
		// One insertion object is shared by every cloud built below.
		PartCloud.IInsertion insertion = parseInsertion(rec, geom);
		// This may break apart geom and count for DX, DY, DZ
		List<Pair<IGeom, PartCloud.IDropletCount>> transforms =
			parseParticleTransform(rec, geom, count);

		// transforms is empty only when geom is null, so the grid fill covers records with no
		// location.
		if (!transforms.isEmpty())
		{
			// Create particle clouds at various locations
			List<IPyroObject> partClouds = new ArrayList<IPyroObject>();

			for (Pair<IGeom, PartCloud.IDropletCount> rec2 : transforms)
			{
				// Each pair supplies one location and its own count, which differs from count when
				// offsets split a point.
				PartCloud partCloud = new PartCloud(name, p, rec2.v1);
				partCloud.setInsertion(insertion);
				partCloud.setInitDrops(rec2.v2);

				// Apply MULT_ID
				Pair<String, List<PartCloud>> mult = applyMult(rec, "MULT_ID", partCloud);
				addObjects(mult.v1, mult.v2);

				// Save
				partClouds.addAll( mult.v2 );
			}

			return partClouds;
		}
		else
		{
			// Uses the same name, particle, count and insertion for every grid; the task decides
			// which clouds it creates.
			FillGridsWithPartsTask fillGrids = new FillGridsWithPartsTask(
				getContainer(),
				name,
				getContainer().getGridManager().flatten(),
				p,
				count,
				insertion,
				false
			);
			fillGrids.run();

			// Flag objects as added
			flagObjectsAdded( fillGrids.getAddedObjects() );

			// The returned objects are the ones the task added.
			return fillGrids.getAddedObjects();
		}
	}



	/**
	 * Returns a constant count for N_PARTICLES, a per-cell count for N_PARTICLES_PER_CELL, or
	 * null. N_PARTICLES wins when both are non-zero: N_PARTICLES=5 with N_PARTICLES_PER_CELL=2
	 * warns and gives ConstDropletCount(5).
	 */
	private PartCloud.IDropletCount parseParticleCount(FDSParseRecord rec)
		throws FDSRecordFormatException
	{
		/*
		 * Only N_PARTICLES or N_PARTICLES_PER_CELL should be supplied, but we
		 * will tolerate both.
		 */
		if (rec.contains("N_PARTICLES") &&
		    rec.getInteger("N_PARTICLES", true) != 0 &&
		    rec.contains("N_PARTICLES_PER_CELL") &&
		    rec.getInteger("N_PARTICLES_PER_CELL", true) != 0)
		{
			addWarning(rec,
				String.format(Intl.intl("Only %1$s or %2$s should be specified"), "N_PARTICLES", "N_PARTICLES_PER_CELL"),
				String.format(Intl.intl("Ignoring %s"), "N_PARTICLES_PER_CELL")
			);
		}

		// Number of parts is constant
		if (rec.getInteger("N_PARTICLES", true) != 0)
		{
			return new PartCloud.ConstDropletCount(
				rec.getInteger("N_PARTICLES", true)
			);
		}

		// Number of parts per cell
		if (rec.getInteger("N_PARTICLES_PER_CELL", true) != 0)
		{
			// CELL_CENTERED matters only for per-cell counts.
			boolean cellCentered = rec.getBoolean("CELL_CENTERED", true);

			return new PartCloud.PerCellCount(
				rec.getInteger("N_PARTICLES_PER_CELL", true),
				cellCentered
			);
		}

		return null;
	}



	/**
	 * Looks the particle up by name through the parsing info, and warns and returns null when the
	 * name is missing or unknown.
	 */
	protected Particle findParticle(FDSParseRecord rec, String name)
	{
		// Sanity check
		if (name == null)
		{
			addWarning(rec,
				Intl.intl("Missing PART_ID for INIT particles."),
				Intl.intl("Ignoring INIT particles.")
			);
			return null;
		}

		// Find particle
		Particle p = getParsingInfo().findObject(Particle.class, name);

		if (p == null)
		{
			addWarning(rec,
				String.format(Intl.intl("Could not find particle, %s, for INIT particles."), name),
				Intl.intl("Ignoring INIT particles.")
			);
			return null;
		}

		return p;
	}



	protected PartCloud.IInsertion parseInsertion(FDSParseRecord rec, IGeom geom)
	{
		// Check whether to do a one-time insertion on startup
		if (rec.contains("MASS_PER_VOLUME") && geom instanceof Point)
		{
			addWarning(rec,
				String.format(Intl.intl("%s cannot be used when there is no volume."), "MASS_PER_VOLUME"),
				String.format(Intl.intl("Ignoring %s"), "MASS_PER_VOLUME")
			);
		}
		// The second argument is true only when DT_INSERT is absent; that choice decides between
		// one-time and periodic insertion.
		UnitDouble massPerVolume = rec.getUnitDouble(
			"MASS_PER_VOLUME",
			! rec.contains("DT_INSERT")
		);
		if (massPerVolume != null)
		{
			return new PartCloud.InsertOnce( massPerVolume );
		}

		// Insert particles at periodic intervals
		UnitDouble dtInsert = rec.getUnitDouble("DT_INSERT");
		// Reaching this line relies on DT_INSERT being present.
		assert(dtInsert != null);
		UnitDouble massPerTime = rec.getUnitDouble("MASS_PER_TIME", true);

		return new PartCloud.InsertPeriodically(dtInsert, massPerTime);
	}



	/**
	 * XYZ takes precedence over XB and gives a Point, XB alone gives a box, and neither gives
	 * null.
	 */
	protected IGeom parseParticleGeom(FDSParseRecord rec)
		throws FDSRecordFormatException
	{
		if (rec.contains("XB") && rec.contains("XYZ"))
		{
			addWarning(rec,
				String.format(Intl.intl("Only %1$s or %2$s should be specified."), "XB", "XYZ"),
				String.format(Intl.intl("Ignoring %s."), "XB")
			);
		}

		if (rec.contains("XYZ"))
		{
			// The location is converted to Geometry.LU, the units the later offsets use as well.
			UnitPoint3D loc = parseLoc(rec, "INIT", "XYZ", true);
			return new Point(
				loc.getPoint3dValue(Geometry.LU)
			);
		}
		else if (rec.contains("XB"))
		{
			return parseXBGeom(rec, rec.getType(), "XB", true);
		}

		return null;
	}



	/**
	 * For a point with more than one particle and any non-zero offset, it splits the count into
	 * that many single-particle points stepped by DX, DY, DZ. Example: XYZ=0,0,0, N_PARTICLES=3,
	 * DX=0.5 gives points at x=0, 0.5 and 1.0, each with one particle.
	 */
	protected List<Pair<IGeom, PartCloud.IDropletCount>> parseParticleTransform(
			FDSParseRecord rec,
			IGeom geom,
			PartCloud.IDropletCount initDrops)
		throws FDSRecordFormatException
	{
		if (geom instanceof Point)
		{
			Point place = (Point) geom;

			// Offset parameters
			List<Pair<IGeom, PartCloud.IDropletCount>> rslt = new ArrayList<Pair<IGeom, PartCloud.IDropletCount>>();
			// The count is taken with no grid, so only a constant count can yield more than one
			// point here.
			int numDrops = initDrops.getNumDrops(null);
			double dx = rec.getUnitDouble("DX", true).get(Geometry.LU);
			double dy = rec.getUnitDouble("DY", true).get(Geometry.LU);
			double dz = rec.getUnitDouble("DZ", true).get(Geometry.LU);

			// Apply offset
			if (numDrops > 1 && (dx != 0 || dy != 0 || dz != 0))
			{
				for (int i = 0; i < numDrops; i++)
				{
					Point3d newPos = new Point3d(
						place.loc.x + dx * i,
						place.loc.y + dy * i,
						place.loc.z + dz * i
					);
					rslt.add( new Pair<IGeom, PartCloud.IDropletCount>(
						new Point(newPos),
						new PartCloud.ConstDropletCount(1)
					));
				}
			}
			else
			{
				// With no offsets or a single particle, the point keeps the original count.
				rslt.add( new Pair<IGeom, PartCloud.IDropletCount>(
					geom,
					initDrops
				));
			}

			return rslt;
		}
		else if (geom != null)
		{
			// Sanity check for DX, DY, DZ
			if (rec.contains("DX") || rec.contains("DY") || rec.contains("DZ"))
			{
				// Offsets apply only to a single XYZ point; for a box they are ignored and the box
				// keeps its whole count.
				addWarning(rec,
					String.format(Intl.intl("%1$s, %2$s, and %3$s may only be specified with %4$s."), "DX", "DY", "DZ", "XYZ"),
					Intl.intl("Ignoring offset parameters.")
				);
			}

			return Arrays.asList(
				new Pair<IGeom, PartCloud.IDropletCount>(
					geom,
					initDrops
				)
			);
		}

		// If we've gotten here, geom is null
		return Collections.emptyList();
	}
}
