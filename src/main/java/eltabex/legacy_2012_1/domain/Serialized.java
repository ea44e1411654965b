/*
 * Holds every part of a 2012.1 model as public fields, each starting as an empty list or default
 * record. The constructor always adds the surfaces FDS defines itself and, when asked, the default
 * floor. setDomain later walks the public fields by reflection and gives each model object the
 * model as its domain.
 */
package eltabex.legacy_2012_1.domain;

import java.io.Serializable;
import java.lang.reflect.Field;

import eltabex.Intl;
import eltabex.domain.FDSClusterOptions;
import eltabex.domain.FDSRun;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager;
import eltabex.legacy_2012_1.domain.controls.ControlMgr;
import eltabex.legacy_2012_1.domain.devices.DeviceManager;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModelMgr;
import eltabex.legacy_2012_1.domain.evac.CorrList;
import eltabex.legacy_2012_1.domain.evac.DoorList;
import eltabex.legacy_2012_1.domain.evac.EntrList;
import eltabex.legacy_2012_1.domain.evac.EvacList;
import eltabex.legacy_2012_1.domain.evac.EvhoList;
import eltabex.legacy_2012_1.domain.evac.EvssList;
import eltabex.legacy_2012_1.domain.evac.ExitList;
import eltabex.legacy_2012_1.domain.evac.PersList;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;
import eltabex.legacy_2012_1.domain.hvac.HvacList;
import eltabex.legacy_2012_1.domain.output.Boundaries;
import eltabex.legacy_2012_1.domain.output.IsosurfaceMgr;
import eltabex.legacy_2012_1.domain.output.Plot3d;
import eltabex.legacy_2012_1.domain.output.ProfList;
import eltabex.legacy_2012_1.domain.output.SliceList;
import eltabex.legacy_2012_1.domain.output.StatisticMgr;
import eltabex.legacy_2012_1.domain.particle.ParticleList;
import eltabex.legacy_2012_1.domain.reaction.ReactionList;
import eltabex.legacy_2012_1.domain.texture.TextureDB;
import eltabex.legacy_2012_1.domain.zones.LeakMgr;
import eltabex.legacy_2012_1.domain.zones.ZoneMgr;

/**
 * Everything a 2012.1 model file holds, and what an FDS 5 import fills.
 */
public class Serialized implements Serializable
{
	/**
	 * Not public, so the reflection loop in setDomain never sees it.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * setDomain reaches every public field whose value is an IPyroObject; a field made non-public,
	 * or one of another type, is skipped there.
	 */
	public SimParams simParams = new SimParams();
	public ModelComposite obstructions = new ModelComposite(Intl.intl("Model"));
	public GridList grids = new GridList();
	public ZoneMgr zones = new ZoneMgr();
	public LeakMgr zoneLeaks = new LeakMgr();
	public FloorManager floors = new FloorManager();
	public ParticleList particles = new ParticleList();
	public MaterialManager matmgr = new MaterialManager();
	public SurfaceManager surfmgr = new SurfaceManager();
	public ReactionList reactions = new ReactionList();
	public ExSpecList exSpecs = new ExSpecList();
	public HvacList hvacSystem = new HvacList();
	public boolean enableFdsEvac = false;
	public PersList perss = new PersList();
	public ExitList exits = new ExitList();
	public EvacList evacs = new EvacList();
	public EntrList entrs = new EntrList();
	public EvhoList evhos = new EvhoList();
	public CorrList corrs = new CorrList();
	public EvssList evsss = new EvssList();
	public DoorList doors = new DoorList();
	public ControlMgr controls = new ControlMgr();
	public HeatLinkModelMgr heatLinkModels = new HeatLinkModelMgr();
	public SmokeLinkModelMgr smokeLinkModels = new SmokeLinkModelMgr();
	public SprinklerLinkModelMgr sprkLinkModels = new SprinklerLinkModelMgr();
	public SprayModelMgr sprayModels = new SprayModelMgr();
	public DeviceManager devices = new DeviceManager();
	public Boundaries boundaryOutput = new Boundaries();
	public IsosurfaceMgr isosurfaces = new IsosurfaceMgr();
	public Plot3d plot3d = new Plot3d();
	public SliceList slices = new SliceList();
	public ProfList profs = new ProfList();
	public StatisticMgr msrStats = new StatisticMgr();
	public TextureDB textures = new TextureDB();
	public RasterizationOptions rastProps = new RasterizationOptions();
	/** The records of the load or import that the model does not hold, as FDS text. */
	public String unprocessedRecords = "";
	public FDSRun lastFDSRun = new FDSRun();
	/**
	 * Stays null unless set elsewhere; setDomain passes over it because instanceof is false for
	 * null.
	 */
	public FDSClusterOptions clusterOptions = null;
	public ResultsArchive resultsArchive = new ResultsArchive();
	public boolean d_protect = false;
	public byte[] d_protectPassHash = new byte[0];

	/** @param initDefaults whether to add the default objects as well as the predefined surfaces */
	public Serialized(boolean initDefaults)
	{
		// Runs whether or not defaults are asked for. addPredefined adds INERT, OPEN and MIRROR
		// each only when no surface already has that name, so a second call adds nothing.
		surfmgr.addPredefined();
		if (initDefaults)
			initDefaults();
	}

	/** Adds the default objects the model lacks. */
	public void initDefaults()
	{
		// Adds "Floor 1" (elevation 0, 0.25 m slab, 2.75 m walls) only when the floor list is
		// empty, so calling this on a filled model does not duplicate floors.
		floors.addDefaults();
	}

	/** Gives every object of the model the model as its domain. */
	public void setDomain(PyroMod domain)
	{
		// getFields returns only public fields, here the instance fields listed above, in no set
		// order, so each field must be handled on its own.
		for (Field f : Serialized.class.getFields()) {
			try {
				Object val = f.get(this);
				// The model is passed as the parent of each top-level object; for a Composite,
				// setDomain then gives every member the same domain with the list as parent.
				if (val instanceof IPyroObject)
					((IPyroObject) val).setDomain(domain, domain);
			} catch (IllegalAccessException e) {
				// Rethrows the checked exception as an unchecked one, so callers need no throws
				// clause.
				throw new IllegalStateException(e);
			}
		}
	}
}
