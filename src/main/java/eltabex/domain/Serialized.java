/*
 * Holds every piece of model state that goes into a save file: the domain object collections, a
 * name generator per object kind, simulation parameters, run and archive data, and the model
 * password flag and hash. The constructor seeds zones, predefined surfaces and the SimParams built
 * from them, then the remaining defaults if asked. After an older save is loaded, initNewFields
 * fills fields that came back null from a fresh instance. generateNamesDB maps domain types to
 * their name generators, and setDomain hands the owning PyroMod to each public field that accepts
 * it.
 */
package eltabex.domain;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroNamesDB;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.evac.CorrList;
import eltabex.domain.evac.DoorList;
import eltabex.domain.evac.EntrList;
import eltabex.domain.evac.EvacList;
import eltabex.domain.evac.EvhoList;
import eltabex.domain.evac.EvssList;
import eltabex.domain.evac.ExitList;
import eltabex.domain.evac.IEvacObj;
import eltabex.domain.evac.PersList;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewMgr;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.NameGenerator;

/**
 * Fields are found by reflection in initNewFields and setDomain, so a new field needs an
 * initializer here to be filled in from a fresh instance when older saves are loaded, and any
 * public field other than clusterOptions that stays null trips the assertion in setDomain.
 */
public class Serialized implements Serializable {// Things that get saved into a save file
    /**
     * Java serialization rejects a stream whose stored UID differs from this one, so changing it
     * stops existing save files from loading.
     */
    static final long serialVersionUID = 1;

    /**
     * Has no initializer because the constructor must build it from surfmgr after the predefined
     * surfaces have been added.
     */
    public SimParams simParams;

    /**
     * Each NameGenerator sits beside the collection it names and is tied to that collection's type
     * in generateNamesDB; the base label passes through Intl.intl.
     */
    public final NameGenerator groupNames = new NameGenerator(Intl.intl("Group"), 2, true);
    public ModelComposite obstructions = new ModelComposite(Intl.intl("Model"));
    public final NameGenerator ventNames = new NameGenerator(Intl.intl("Vent"));
    public final NameGenerator obstNames = new NameGenerator(Intl.intl("Obstruction"), 4, true);
    public final NameGenerator holeNames = new NameGenerator(Intl.intl("Hole"), 2, true);
    public final NameGenerator initRegionNames = new NameGenerator(Intl.intl("Init Region"), 2, true);
    public final NameGenerator partCloudNames = new NameGenerator(Intl.intl("Part Cloud"), 2, true);
    public GridList grids = new GridList();
    public final NameGenerator gridNames = new NameGenerator(Intl.intl("Mesh"));
    public ZoneMgr zones = new ZoneMgr();
    public final NameGenerator zoneNames = new NameGenerator(Intl.intl("Zone"));
    public FloorManager floors = new FloorManager();
    public ParticleList particles = new ParticleList();
    public final NameGenerator partNames = new NameGenerator(Intl.intl("Particle"));
    public MaterialManager matmgr = new MaterialManager();
    public final NameGenerator matNames = new NameGenerator(Intl.intl("Material"));
    public SurfaceManager surfmgr = new SurfaceManager();
    public final NameGenerator surfNames = new NameGenerator(Intl.intl("Surface"));
    public ReactionList reactions = new ReactionList();
    public final NameGenerator reacNames = new NameGenerator(Intl.intl("Reaction"), 1, false);
    public ExSpecList exSpecs = new ExSpecList();
    public final NameGenerator specNames = new NameGenerator(Intl.intl("Species"));
    public HvacList hvacSystem = new HvacList();
    public final NameGenerator hvacDuctNames = new NameGenerator(Intl.intl("Duct"));
    public final NameGenerator hvacNodeNames = new NameGenerator(Intl.intl("Node"));
    public final NameGenerator hvacFanNames = new NameGenerator(Intl.intl("Fan"));
    public final NameGenerator hvacFilterNames = new NameGenerator(Intl.intl("Filter"));
    public final NameGenerator hvacAircoilNames = new NameGenerator(Intl.intl("Aircoil"));
    public BridgeList bridges = new BridgeList();
    public boolean enableFdsEvac = false;
    public PersList perss = new PersList();
    public ExitList exits = new ExitList();
    public EvacList evacs = new EvacList();
    public EntrList entrs = new EntrList();
    public EvhoList evhos = new EvhoList();
    public CorrList corrs = new CorrList();
    public EvssList evsss = new EvssList();
    public DoorList doors = new DoorList();
    public final NameGenerator evacNames = new NameGenerator(Intl.intl("Evac"));
    public ControlMgr controls = new ControlMgr();
    public final NameGenerator ctrlNames = new NameGenerator(Intl.intl("Control"));
    public HeatLinkModelMgr heatLinkModels = new HeatLinkModelMgr();
    public final NameGenerator heatLinkModelNames = new NameGenerator(Intl.intl("HDMod"));
    public SmokeLinkModelMgr smokeLinkModels = new SmokeLinkModelMgr();
    public final NameGenerator smokeLinkModelNames = new NameGenerator(Intl.intl("SDMod"));
    public SprinklerLinkModelMgr sprkLinkModels = new SprinklerLinkModelMgr();
    public final NameGenerator sprkLinkModelNames = new NameGenerator(Intl.intl("SLINKMod"));
    public SprayModelMgr sprayModels = new SprayModelMgr();
    public final NameGenerator sprayModelNames = new NameGenerator(Intl.intl("SprayMod"));
    public DeviceManager devices = new DeviceManager();
    public final NameGenerator devcNames = new NameGenerator(Intl.intl("Device"));
    public Boundaries boundaryOutput = new Boundaries();
    public IsosurfaceMgr isosurfaces = new IsosurfaceMgr();
    public Plot3d plot3d = new Plot3d();
    public SliceList slices = new SliceList();
    public ProfList profs = new ProfList();
    public final NameGenerator profNames = new NameGenerator(Intl.intl("Profile"));
    public StatisticMgr msrStats = new StatisticMgr();
    public final NameGenerator msrStatNames = new NameGenerator(Intl.intl("Statistic"));
    public ViewMgr views = new ViewMgr();
    public final NameGenerator viewNames = new NameGenerator(Intl.intl("View"));

    public RasterizationOptions rastProps = new RasterizationOptions();
    public MaterialDB appearances = new MaterialDB();
    public final NameGenerator appearanceNames = new NameGenerator(Intl.intl("Appearance"), 2, true);

    public String unprocessedRecords = ""; //These are the records from the load or import that could not be understood by EltaBex.

    public FDSRun lastFDSRun = new FDSRun();
    /**
     * The Nullable mark makes the null-filling pass in initNewFields skip this field, and
     * setDomain exempts it by name from its non-null assertion, so null is an allowed state here.
     */
    public @Nullable FDSClusterOptions clusterOptions = null;
    /**
     * Runtime retention is required so that f.isAnnotationPresent in initNewFields can see the
     * mark; with the default class retention the check would find nothing.
     */
    @Retention(RetentionPolicy.RUNTIME) public @interface Nullable {}

    public ResultsArchive resultsArchive = new ResultsArchive();
    public boolean d_protect = false;
    /**
     * Starts as an empty array rather than null, so initNewFields leaves it alone and the
     * assertion in setDomain holds.
     */
    public byte[] d_protectPassHash = new byte[0];//The model password hash

    /**
     * Field initializers have already run when this body starts; zones and predefined surfaces are
     * seeded whatever the flag is, and the flag only controls the further defaults in
     * initDefaults.
     */
    public Serialized(boolean initDefaults) {
        zones.addDefaults();
        surfmgr.addPredefined();
        simParams = new SimParams(surfmgr);
        if (initDefaults) initDefaults();
    }

    /**
     * Fills fields with the values of a freshly constructed instance: all non-static, non-transient fields that are
     * still null (skipping those marked {@link Nullable}), or, if field names are given, exactly those fields.
     * @param initDefaults Whether the freshly constructed instance gets its defaults created.
     * @param fields       Names of the fields to overwrite; if empty, only null fields are filled.
     */
    public void initNewFields(boolean initDefaults, String... fields) {
        // A one-element array holds the fresh instance because a lambda can only capture
        // effectively final locals; the instance is built lazily, at most once per call, and only
        // if some field needs it.
        Serialized[] defSerialized = {null};
        Supplier<Serialized> defSField = () -> {
            if (defSerialized[0] == null) {
                defSerialized[0] = new Serialized(initDefaults);
            }
            return defSerialized[0];
        };
        // The Boolean is true for explicitly named fields, which are then overwritten whatever
        // their current value and whether or not they carry Nullable; static and transient fields
        // are skipped in both modes.
        BiConsumer<Field,Boolean> init = (f,ignoreNullable) -> {
            if (Modifier.isStatic(f.getModifiers()) ||
                Modifier.isTransient(f.getModifiers()) ||
                !ignoreNullable && f.isAnnotationPresent(Nullable.class))
                return;
            try {
                // Private fields are made accessible only for the get and set, and the finally
                // block restores the flag even if either call throws.
                boolean isAccessible = f.isAccessible();
                if (!isAccessible) f.setAccessible(true);
                try {
                    if (ignoreNullable || f.get(this) == null) {// null means the field was missing from the loaded save file
                        System.out.println("Initializing Serialized." + f.getName());
                        // Copies the reference held by the fresh instance, so the field takes over
                        // that object; the rest of the fresh instance is discarded after the call.
                        f.set(this, f.get(defSField.get()));
                    }
                } finally {
                    if (!isAccessible) f.setAccessible(false);
                }
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            }
        };
        // getDeclaredFields includes private fields and serialVersionUID, which the static check
        // skips. For example, a save with no views entry leaves views null, and it is replaced by
        // a fresh ViewMgr, with defaults if initDefaults is true.
        if (fields.length == 0) for (Field f : Serialized.class.getDeclaredFields()) {
            init.accept(f, false);
        }
        else for (String fname : fields) {
            try {
                init.accept(Serialized.class.getDeclaredField(fname), true);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds a new database on each call, tying every domain type to the generator that names its
     * objects; the generators are shared, not copied, so names handed out through the database
     * advance the saved counters.
     */
    public PyroNamesDB generateNamesDB() {
        final PyroNamesDB db = new PyroNamesDB();
        db.registerType(Composite.class,groupNames);
        db.registerType(Vent.class,ventNames);
        db.registerType(IObstruction.class, obstNames);
        db.registerType(IHole.class,holeNames);
        db.registerType(PartCloud.class, partCloudNames);
        db.registerType(InitRegion.class, initRegionNames);
        db.registerType(Grid.class,gridNames);
        db.registerType(Zone.class,zoneNames);
        db.registerType(Particle.class,partNames);
        db.registerType(Material.class,matNames);
        db.registerType(Surface.class,surfNames);
        db.registerType(Reaction.class,reacNames);
        db.registerType(ExSpec.class,specNames);
        db.registerType(HvacDuct.class,hvacDuctNames);
        db.registerType(HvacNode.class,hvacNodeNames);
        db.registerType(HvacFan.class,hvacFanNames);
        db.registerType(HvacFilter.class,hvacFilterNames);
        db.registerType(HvacAircoil.class, hvacAircoilNames);
        db.registerType(IEvacObj.class, evacNames);
        db.registerType(ControlBridge.class,ctrlNames);
        db.registerType(HeatLinkModel.class,heatLinkModelNames);
        db.registerType(SmokeLinkModel.class,smokeLinkModelNames);
        db.registerType(SprinklerLinkModel.class,sprkLinkModelNames);
        db.registerType(SprayModel.class,sprayModelNames);
        db.registerType(IDevice.class,devcNames);
        db.registerType(View.class,viewNames);
        db.registerType(ProfRec.class,profNames);
        db.registerType(IMeasurementStat.class, msrStatNames);
        // The fully qualified name is needed because the boundary-condition Material is imported
        // under the same simple name; appearance materials draw from appearanceNames.
        db.registerType(eltabex.domain.appearance.Material.class, appearanceNames);
        return db;
    }

    /**
     * Order matters: particle defaults take exSpecs, so species must be added first, and spray
     * models take particles, so they come after particles.
     */
    public void initDefaults() {
        heatLinkModels.addDefaults();
        smokeLinkModels.addDefaults();
        sprkLinkModels.addDefaults();
        floors.addDefaults();
        exSpecs.addDefaults();
        particles.addDefaults(exSpecs);
        sprayModels.addDefaults(particles);
        views.addDefaults();
    }

    /**
     * getFields lists only public fields, so package-private serialVersionUID and any private
     * fields are not visited.
     */
    public void setDomain(PyroMod domain) {
        try {
            for (Field f : Serialized.class.getFields()) {
                Object val = f.get(this);
                // The assertion runs only when assertions are enabled; without them a null field
                // is simply skipped by both instanceof tests.
                assert f.getName().equals("clusterOptions") || val != null : "Someone forgot to initialize Serialized." + f.getName();
                // IPyroObject is tested first and receives the domain in both arguments; a value
                // that implements both interfaces gets only this call.
                if (val instanceof IPyroObject) {
                    ((IPyroObject<PyroMod>) val).setDomain(domain, domain);
                } else if (val instanceof IDomainObject) {
                    ((IDomainObject<PyroMod>) val).setDomain(domain);
                }
            }
        } catch (IllegalAccessException ex) {
            // Public fields of this class should not raise this, so the assert false makes it fail
            // loudly when assertions are enabled.
            ex.printStackTrace();
            assert false;
        }
    }
}
