/*
 * Deserializes a saved model and brings it up to the current format. The constructor reads a
 * format code holding the file's version. For version 30 and above it also reads a second version
 * number and a revision string. readModel then reads the Serialized model and runs a chain of
 * version-gated passes that rewrite fields, move unsupported settings into custom FDS properties
 * or additional records, and delete objects that are no longer valid. While objects are read,
 * resolveClass maps old class names to legacy classes by version, and resolveObject swaps some
 * legacy objects for current ones. All passes report to one warning report, which the caller reads
 * through getWarnings.
 */
package eltabex.io;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISlip;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.CableFailDetector;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.evac.Pers;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.domain.output.SliceList;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.renderers.CorrRenderer;
import eltabex.io.fds.v6.renderers.DoorRenderer;
import eltabex.io.fds.v6.renderers.EntrRenderer;
import eltabex.io.fds.v6.renderers.EvacRenderer;
import eltabex.io.fds.v6.renderers.EvhoRenderer;
import eltabex.io.fds.v6.renderers.EvssRenderer;
import eltabex.io.fds.v6.renderers.ExitRenderer;
import eltabex.io.fds.v6.renderers.FDSNameMap;
import eltabex.io.fds.v6.renderers.PersRenderer;
import eltabex.io.fds.v6.renderers.PinConnectionRenderer;
import eltabex.io.fds.v6.renderers.RampRenderer;
import eltabex.io.fds.v6.renderers.SingletonRecords;
import eltabex.io.fds.v6.renderers.SurfaceRenderer;
import eltabex.legacy.v76.domain.geom.FireSpread;
import eltabex.legacy.v86.geom.TexCoordGenerator;
import eltabex.legacy.v96.domain.NamesDB;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.TeciIO;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.FlattenedProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Warning: This class contains all of the legacy version fixings.
 * 
 */
public class EltaBexObjectInputStream extends ObjectInputStream {
	/**
	 * Written as four zero-padded digits after "PSM" in FORMAT_CODE. Files whose parsed version is
	 * above it are reported by isNewer.
	 */
	public static final int CURR_VERSION = 99;
	public static final int TECI_VERSION = 15;

	/**
	 * Seven bytes for any version below 10000; for example, 99 gives "PSM0099". The constructor
	 * reads exactly this many bytes from each stream, so every readable file must carry a code of
	 * the same length.
	 */
	public static final byte[] FORMAT_CODE;
	static {
		String code = String.format("PSM%04d", EltaBexObjectInputStream.CURR_VERSION);
		// With four digits, the code grows to eight characters only from version 10000, which
		// trips this assert when assertions are enabled.
		assert code.length() <= 7;
		FORMAT_CODE = code.getBytes();
	}

	/**
	 * Parsed from the format code. Every version-gated pass, resolveClass and resolveObject
	 * compare against it.
	 */
	private final int d_version;
	/**
	 * Fixed at 1 for files older than 30, which carry no such number. Otherwise it is read from
	 * the stream and handed to TeciIO.
	 */
	private final int d_teciVersion;
	private String d_revision;
	private final TeciIO d_teciio;
	/**
	 * Shared by every instance-side pass, and the static passes receive it as a parameter, so one
	 * load yields one combined report.
	 */
	private final WarningReport<Warning> d_warnings = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(), 
			Warning.getWarningInfoDescriptions(), 0);

	/**
	 * Maps points to themselves so that equal points can share one instance.
	 */
	private final Map<UnitPoint3D,UnitPoint3D> d_pointMap = new HashMap<>();

	/**
	 * Maps points to themselves so that equal points can share one instance.
	 */
	private final Map<Point3d,Point3d> d_point3dMap = new HashMap<>();

	/**
	 * Together with the two point maps, these are canonical-instance tables of the kind
	 * getExisting fills: each maps a value to the first equal instance registered.
	 */
	private final Map<Color,Color> d_colorMap = new HashMap<>();
	private final Map<String,String> d_strMap = new HashMap<>();

	/**
	 * Maps a version to the legacy class replacements used for files older than it.
	 */
	private final NavigableMap<Integer,Map<String,Class>> d_classLookup;

	/**
	 * Built on the first call to isObscurationUnit and kept for the lifetime of the stream.
	 */
	private Set<Unit> d_obscurationUnits; // Cached percent per length units

	/**
	 * Reading order is fixed. The superclass constructor consumes the serialization stream header,
	 * then the format code follows, then (from version 30) an int and a String. The class tables
	 * and TeciIO are created only afterwards. That works because a String is read without class
	 * resolution, so resolveClass is not reached before d_classLookup exists.
	 */
	public EltaBexObjectInputStream(InputStream in) throws IOException {
		super(in);

		// Read the version info from the stream. The version string should
		// be "PSM#". The leading zeros are trimmed.
		byte[] versionBuffer = new byte[FORMAT_CODE.length];
		// Read through this ObjectInputStream itself, so the code is taken from the data that
		// follows the serialization header.
		this.read(versionBuffer); // Should read the complete version string
		// Drops the three-letter prefix, and parseInt ignores the leading zeros; for example,
		// "PSM0076" gives 76. A non-numeric remainder makes parseInt throw NumberFormatException
		// out of the constructor.
		String versionStr = new String(versionBuffer).substring("PSM".length());
		d_version = Integer.parseInt(versionStr);
		// Files older than 30 carry neither a second version number nor a revision, so fixed
		// defaults are used and nothing more is read here.
		if(d_version < 30) {
			d_teciVersion = 1;
			d_revision = "";
		}
		else {
			d_teciVersion = readInt();
			try {
				d_revision = (String)readObject();
			}
			catch(ClassNotFoundException ex) {
				assert false;
				d_revision = "";
			}
		}

		// Built with the file's second version number; resolveClass consults it after the legacy
		// class table.
		d_teciio = new TeciIO(d_teciVersion);

		// Without this call the stream never invokes resolveObject, and the sprinkler pin and
		// clock replacements for files older than 90 would not happen.
		this.enableResolveObject(true);

		// Keys are versions; initLegClasses registers each replacement under the first version
		// that no longer needs it.
		d_classLookup = new TreeMap<>();
		initLegClasses();
	}

	/**
	 * Lets model classes read from any ObjectInputStream ask for the file version. Other stream
	 * types yield Integer.MAX_VALUE, so every check of the form version < N is false and no legacy
	 * path is taken.
	 */
	public static int getVersion(ObjectInputStream oin) {
		if(oin instanceof EltaBexObjectInputStream) {
			return ((EltaBexObjectInputStream)oin).getVersion();
		}
		else {
			// We assume that this stream is not from an old version.
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Files below 49 cannot be opened. isNewer flags files written with a later format number than
	 * CURR_VERSION.
	 */
	public boolean canOpenVersion() { return d_version >= 49; }
	public boolean isNewer() { return d_version > CURR_VERSION; }
	/**
	 * Returns false for version 50 and below and true for every higher version, including 51.
	 */
	public boolean isSupported() { 
		if(d_version <= 50) return false;
		else if(d_version == 51) {
			return true;
		}
		return true;
	}
	public String getRevision() { return d_revision; }
	public int getVersion() { return d_version; }

	/** Reads the model and applies the legacy updates. */
	public Serialized readModel() throws IOException, ClassNotFoundException {
		// Order matters. initSerFields must create fields missing from old files before the passes
		// in updateData read them. fixSurfRefs runs after every pass, so its name-based matching
		// sees the final surface manager.
		System.out.printf("loading model (EltaBex Version: %d; Teci Version: %d)%n", d_version, d_teciVersion);
		Serialized msd = (Serialized)readObject();
		initSerFields(msd);
		updateData(msd);
		fixSurfRefs(msd);
		return msd;
	}

	/**
	 * An object may sit in several groups under obstructions. It stays in the first group that the
	 * depth-first walk of mapParents meets and is removed from the rest. Example: if X is a member
	 * of A and later of B, A is recorded first, so X leaves B and B is counted once in the printed
	 * total. A group is counted once however many objects it loses.
	 */
	private void removeObjsFromInvalidGroups(Serialized serialized) {
		Map<IPyroObject,List<Composite>> parentMap = new LinkedHashMap<>();
		mapParents(serialized.obstructions, parentMap);

		Set<Composite> fixedGroups = new HashSet<>();
		for(Map.Entry<IPyroObject,List<Composite>> entry : parentMap.entrySet()) {
			if(entry.getValue().size() > 1) {
				// Keep the first parent, remove from the others
				for(int i = 1; i < entry.getValue().size(); ++i) {
					Composite grp = entry.getValue().get(i);
					grp.remove(entry.getKey());
					fixedGroups.add(grp);
				}
			}
		}
		System.out.printf("Removed duplicate objects from %d groups.%n", fixedGroups.size());
	}

	/**
	 * Walks members depth first, recording for each object every group that holds it, in visit
	 * order. The contains check keeps a group from being listed twice for one child. A sub-group
	 * reached through two parents has its subtree walked on each visit, which adds no duplicates
	 * for the same reason.
	 */
	private static void mapParents(Composite comp, Map<IPyroObject,List<Composite>> parentMap) {
		for(IPyroObject child : comp.getMembers(IPyroObject.class)) {
			List<Composite> parents = parentMap.get(child);
			if(parents == null) {
				parents = new ArrayList<>(2);
				parentMap.put(child, parents);
			}
			if(!parents.contains(comp)) {
				parents.add(comp);
			}
			if(child instanceof Composite) mapParents((Composite)child, parentMap);
		}
	}

	/**
	 * Files older than 78 lack the named fields, so they are initialized before any pass reads
	 * them.
	 */
	private void initSerFields(Serialized msd) {
		if(d_version < 78) {
			msd.initNewFields(true, "views", "viewNames");
		}
	}

	/**
	 * Each pass runs only for files older than the version where its format change took place, in
	 * roughly ascending order, so a very old file passes through every step in turn. A file at
	 * exactly 76 also gets fix76BurnerVents, which runs for that version alone. The final two
	 * passes run for every version, current files included.
	 */
	private void updateData(Serialized msd) {
		if(d_version < 67) addPeriodicSurface(msd);

		if(d_version < 52) {
			removePre52deprecatedQuants(msd);
			fixPre52ThermocoupleQuants(msd);
		}
		if(d_version < 54) {
			removePre54HRRPUA(msd);
			fixPre54OperatingPressure(msd);
			fixPre54DefaultSurfs(msd);
		}
		if(d_version < 56) migratePre56TempRegToAdvanced(msd);
		if(d_version < 57) fixPre57Species(msd);
		if(d_version < 58) ; // Nothing to update
		if(d_version < 59) fixPre59Species(msd);
		if(d_version < 60) removePre60InitVaporFlux(msd);
		if(d_version < 62) reorganizePre62HVAC(msd);
		if(d_version < 63) updatePre63Surfs(msd);
		if(d_version < 65) updatePre65Surfs(msd);
		if(d_version < 66) removeSolidPartSizeDist(msd);
		if(d_version < 68) fixPre68SprayModels(msd);
		if(d_version < 69) updatePre69Adiabatic(msd);
		if(d_version < 72) fixPre72ClonedPins(msd);
		if(d_version < 73) fixPre73SprayModels(msd);
		if(d_version < 75) fixPre75FireSpreadVents(msd);
		if(d_version < 76) fixPre76SliceDuplicates(msd);
		if(d_version == 76) fix76BurnerVents(msd);
		if(d_version < 80) fixMissingJets(msd, d_warnings);
		if(d_version < 82) fixPre82FanCurves(msd);
		if(d_version < 83) fixPre83CableFailDetector(msd, d_warnings);
		if(d_version < 84) fixPre84Evac(msd, d_warnings);
		if(d_version < 85) fds_6_3_update(msd, d_warnings);
		if(d_version < 86) manuallyConvertPre86AtmGradUnits(msd, d_warnings);
		if(d_version < 87) generatePre87Elements(msd, d_warnings);
		if(d_version < 88) reorganizePre88UV(msd);
		if(d_version < 89) {
			fixPre89ImportedSurfs(msd);
			fixPre89BadObstSurfs(msd);
		}
		if(d_version < 91) warnPre91SingleSprkDryPipe(msd, d_warnings);
		// This HVAC control pass applies to every file older than 96, so files at 92 through 95
		// are included.
		if(d_version < 96) warnPre92HvacCtrls(msd, d_warnings);
		if(d_version < 94) warnPre94OutflowSurfs(msd, d_warnings);
		if(d_version < 95) fixPre95MultipleReacs(msd, d_warnings);
		if(d_version < 99) bakePre99Transforms(msd, d_warnings);

		// Do last because it only fixes invalid models
		fixBadSpecInj(msd);
		// Walks the control graph as it stands after every pass above, so pins reconnected or
		// removed by those passes are already reflected.
		fixBadDeviceRefs(msd);
	}

	/**
	 * Instance wrappers like this one pass the stream's own warning report to the public static
	 * pass, which can also be run on a model outside a stream.
	 */
	private void removePre52deprecatedQuants(Serialized msd) {
		removePre52deprecatedQuants(msd, d_warnings);
	}

	/**
	 * A PyroMod is built over the model to obtain the dependency snapshot that removeObjs needs. A
	 * measurer is removed if any of its measurement slots holds MASS_LOSS, and statistics are
	 * matched on their single quantity. Boundary output simply drops the quantity from its list.
	 * One warning covers all of this, and removeObjs then adds one per object it actually
	 * detaches, strong dependents included.
	 */
	public static void removePre52deprecatedQuants(Serialized msd, WarningReport warnings) {
		PyroMod pyroMod = new PyroMod(msd, false, false);
		final Set<IQuantity> rmQuants = new LinkedHashSet<>();
		rmQuants.add(Quantity.MASS_LOSS.create());

		{ // Remove the measurers that use mass loss
			List<IPyroObject> toRemove = new ArrayList<>();
			for(IMeasurer msr : msd.devices.flatten(IMeasurer.class)) {
				// The break stops at the first matching slot, so a measurer is queued only once.
				for(int i = 0; i < msr.getNumMeasurements(); ++i) {
					if(rmQuants.contains(msr.getQuantity(i))) {
						toRemove.add(msr);
						break;
					}
				}
			}
			for(IMeasurementStat stat : msd.msrStats.flatten()) {
				if(rmQuants.contains(stat.getQuantity())) {
					toRemove.add(stat);
				}
			}

			boolean changed = !toRemove.isEmpty();
			// Copying into a LinkedHashSet keeps the remaining quantities in order after removal.
			// setQuantities is called only when something was removed.
			Collection<IQuantity> ldQuants = new LinkedHashSet<>(msd.boundaryOutput.getQuantities());
			if(ldQuants.removeAll(rmQuants)) {
				changed = true;
				msd.boundaryOutput.setQuantities(ldQuants);
			}
			if(changed) {
				warnings.addWarning(new Warning(
							Intl.intl("Quantity MASS_LOSS is no longer supported."), 
							Intl.intl("All references to MASS_LOSS have been removed.")));
			}
			removeObjs(pyroMod, pyroMod.getDependencies(), toRemove, warnings);
		}
		// Resets the model's domain once the pass is done; the other PyroMod-based passes in this
		// class end the same way.
		msd.setDomain(null);
	}

	private void fixPre52ThermocoupleQuants(Serialized msd) {
		fixPre52ThermocoupleQuants(msd, d_warnings);
	}

	/**
	 * Same scheme as the MASS_LOSS pass, applied to THERMOCOUPLE in slices, isosurfaces and the
	 * plot3d quantity list. Devices are not examined, so thermocouple devices stay.
	 */
	public static void fixPre52ThermocoupleQuants(Serialized msd, WarningReport warnings) {
		PyroMod pyroMod = new PyroMod(msd, false, false);
		final Set<IQuantity> rmQuants = new LinkedHashSet<>();
		rmQuants.add(Quantity.THERMOCOUPLE.create());
		{ // Remove the slices and isosurfaces that use thermocouples
			List<IPyroObject> toRemove = new ArrayList<>();
			for(Slice slc : msd.slices.flatten()) {
				if(rmQuants.contains(slc.getQuantity())) {
					toRemove.add(slc);
				}
			}
			for(Isosurface iso : msd.isosurfaces.flatten()) {
				if(rmQuants.contains(iso.getQuantity())) {
					toRemove.add(iso);
				}
			}

			boolean changed = !toRemove.isEmpty();
			Collection<IQuantity> ldQuants = new LinkedHashSet<>(msd.plot3d.getQuantities());
			if(ldQuants.removeAll(rmQuants)) {
				changed = true;
				msd.plot3d.setQuantities(ldQuants);
			}
			if(changed) {
				warnings.addWarning(new Warning(
							Intl.intl("Quantity THERMOCOUPLE is only supported as a device."), 
							Intl.intl("All invalid references to THERMOCOUPLE have been removed.")));
			}
			removeObjs(pyroMod, pyroMod.getDependencies(), toRemove, warnings);
		}
		msd.setDomain(null);
	}

	private void removePre54HRRPUA(Serialized msd) {
		removePre54HRRPUA(msd, d_warnings);
	}

	/**
	 * Same scheme for HRRPUA, applied to slices, isosurfaces and both the boundary and plot3d
	 * quantity lists. changed becomes true if either list lost the quantity.
	 */
	public static void removePre54HRRPUA(Serialized msd, WarningReport warnings) {
		PyroMod pyroMod = new PyroMod(msd, false, false);
		final Set<IQuantity> rmQuants = new LinkedHashSet<>();
		rmQuants.add(Quantity.HRRPUA.create());
		{ // Remove the slices and isosurfaces that use HRRPUA
			List<IPyroObject> toRemove = new ArrayList<>();
			for(Slice slc : msd.slices.flatten()) {
				if(rmQuants.contains(slc.getQuantity())) {
					toRemove.add(slc);
				}
			}
			for(Isosurface iso : msd.isosurfaces.flatten()) {
				if(rmQuants.contains(iso.getQuantity())) {
					toRemove.add(iso);
				}
			}

			boolean changed = !toRemove.isEmpty();
			Collection<IQuantity> ldQuants = new LinkedHashSet<>(msd.boundaryOutput.getQuantities());
			if(ldQuants.removeAll(rmQuants)) {
				changed = true;
				msd.boundaryOutput.setQuantities(ldQuants);
			}
			ldQuants = new LinkedHashSet<>(msd.plot3d.getQuantities());
			if(ldQuants.removeAll(rmQuants)) {
				changed = true;
				msd.plot3d.setQuantities(ldQuants);
			}

			if(changed) {
				warnings.addWarning(new Warning(
							Intl.intl("Quantity HRRPUA is only supported as a device."), 
							Intl.intl("All invalid references to HRRPUA have been removed.")));
			}

			removeObjs(pyroMod, pyroMod.getDependencies(), toRemove, warnings);
		}
		msd.setDomain(null);
	}

	/**
	 * Rewrites stored pressures for two flow-rate kinds and leaves other kinds alone. The
	 * pressurized kind keeps its operating pressure number, re-tagged with SIUS unit 12. A warning
	 * is issued for every such model, whether or not the number was in a different unit.
	 */
	private void fixPre54OperatingPressure(Serialized msd) {
		for(SprayModel sprayModel : msd.sprayModels.flatten()) {
			SprayModel.FlowRate flowRate = sprayModel.getFlowRate();
			if(flowRate instanceof SprayModel.PressurizedFlowRate) {
				// Use of bar for Operating Pressure
				SprayModel.PressurizedFlowRate pfr = (SprayModel.PressurizedFlowRate)flowRate;
				// getValueNoUnit keeps the raw number, so no conversion takes place; only the unit
				// attached to the number changes.
				UnitDouble pressure = SIUS.newud(pfr.d_opPressure.getValueNoUnit(), 12);
				sprayModel.setFlowRate(new SprayModel.PressurizedFlowRate(pressure, pfr.d_kFactor, pfr.d_ramp));
				d_warnings.addWarning(new Warning(
							String.format(Intl.intl("Spray Model %s used an Operating Pressure of the wrong unit."), sprayModel.getName()), 
							String.format(Intl.intl("Please verify values for %s are correct."), sprayModel.getName())));

			}
			else if(flowRate instanceof SprayModel.VaryingFlowRate) {
				// Use of bar for Pipe Pressure Ramp
				SprayModel.VaryingFlowRate vfr = (SprayModel.VaryingFlowRate)flowRate;
				Ramp oldRamp = vfr.d_pressureRamp;
				List<Ramp.Entry> entries = oldRamp.getRecords();
				List<Ramp.Entry> newEntries = new ArrayList<>();
				boolean needWarn = false;
				for(Ramp.Entry entry : entries) {
					Ramp.Entry newEntry;
					// Pascal entries keep their number but are relabelled as atmospheres, so 1.5
					// Pa becomes 1.5 atm. Bar entries are converted, so 2 bar becomes about 1.974
					// atm. Entries in any other unit are copied unchanged and raise no warning.
					if(entry.f.getUnit().equals(SI.PASCAL)) {
						needWarn = true;
						newEntry = new Ramp.Entry(entry.t, new UnitDouble(entry.f.getValueNoUnit(), NonSI.ATMOSPHERE));
					}
					else if(entry.f.getUnit().equals(NonSI.BAR)) {
						needWarn = true;
						double pval = entry.f.getValue(NonSI.ATMOSPHERE);
						newEntry = new Ramp.Entry(entry.t, new UnitDouble(pval, NonSI.ATMOSPHERE));
					}
					else {
						newEntry = new Ramp.Entry(entry.t, entry.f);
					}
					newEntries.add(newEntry);
				}
				if(needWarn) {
					d_warnings.addWarning(new Warning(
								String.format(Intl.intl("Spray Model, %s, contained incorrectly stored units for Pipe Pressure Ramp."), sprayModel.getName()), 
								String.format(Intl.intl("Attempted to auto-correct. Verify values for %s are correct."), sprayModel.getName())));
				}
				// The rebuilt ramp keeps the old default input and input and uses unit type 12.
				// The other flow-rate fields are carried over as they were.
				Ramp newRamp = new Ramp(newEntries, oldRamp.getDefaultInput(), oldRamp.getInput(), 12);
				sprayModel.setFlowRate(new SprayModel.VaryingFlowRate(newRamp, vfr.d_opPressure, vfr.d_kFactor, vfr.d_rate, vfr.d_ramp));
			}
		}
	}

	private void fixPre54DefaultSurfs(Serialized msd) {
		fixPre54DefaultSurfs(msd, d_warnings);
	}

	/**
	 * Only a predefined default that is not INERT is replaced; a user surface set as default is
	 * kept. INERT is looked up by name in the surface manager.
	 */
	public static void fixPre54DefaultSurfs(Serialized msd, WarningReport warnings) {
		SimParams.Misc misc = msd.simParams.getMisc();
		Surface surface = misc.getSurfDefault();
		if(surface.isPredefined() && !surface.equals(msd.surfmgr.get("INERT"))) {
			misc.setSurfDefault(msd.surfmgr.get("INERT"));
			warnings.addWarning(new Warning(
						Intl.intl("The following surfaces cannot be set as default: OPEN, MIRROR, HVAC."), 
						Intl.intl("Default Surface set as INERT")));
		}
	}

	/**
	 * The returned text is appended to the model's unprocessed records, so an empty result changes
	 * nothing.
	 */
	private void migratePre56TempRegToAdvanced(Serialized msd) {
		String records = migrateBurnerTempRegToAdvanced(msd.surfmgr.flatten(), d_warnings);
		msd.unprocessedRecords += records;
	}

	/**
	 * Handles each species named like a predefined one but differing from it. Every non-default
	 * field is written as a custom property and reset to the predefined value, ramps are moved out
	 * under generated IDs, and the composition becomes indexed SPEC_ID entries. Every
	 * predefined-named species then has its type set to 0, matching or not. Finally, AIR is
	 * stripped from each lumped species and constant enthalpies of formation are relabelled for
	 * type 1.
	 */
	private void fixPre57Species(Serialized msd) {
		Map<String,Ramp> deletedRamps = new HashMap<>();

		// One name map is shared by ramp ID creation and the later PinConnectionRenderer, so the
		// rendered ramps are produced with the same map that generated the IDs stored in the
		// properties.
		FDSNameMap nameMap = new FDSNameMap();

		for(ExSpec spec : msd.exSpecs.flatten()) {
			if(ExSpecList.isPredefinedSpecies(spec.getName())) {
				if(!ExSpecList.equalsPredefinedSpecies(spec)) {
					d_warnings.addWarning(new Warning(
								Intl.intl("EltaBex no longer supports modifying predefined species."), 
								String.format(Intl.intl("Non-default fields for Species %s moved to Advanced Parameters."), spec.getName())));
					Map<String,String> cprops = new HashMap<>();
					ExSpec ds = ExSpecList.getPredefinedSpecies(spec.getName());
					if(!spec.getMolecularWeight().equals(ds.getMolecularWeight())) {
						// Numbers are written as plain values in the unit named in getValue, while
						// string-valued keys such as FORMULA are wrapped in single quotes.
						cprops.put("MW", Double.toString(spec.getMolecularWeight().getValue(SI.GRAM.divide(SI.MOLE))));
						spec.setMolecularWeight(ds.getMolecularWeight());
					}
					if(!spec.getChemFormula().equals(ds.getChemFormula())) {
						cprops.put("FORMULA", '\'' + spec.getChemFormula() + '\'');
						spec.setChemFormula(ds.getChemFormula());
					}

					ExSpec.PrimitiveParams pp = spec.getPrimParams();
					ExSpec.PrimitiveParams dpp = ds.getPrimParams();
					if(!pp.getDiffusivity().isDefault()) {
						// A ramp is not written as a property value. It goes into deletedRamps
						// under a generated ID, and the property refers to that ID in quotes. A
						// constant is written directly.
						if(pp.getDiffusivity().isRamp()) {
							String rampID = RampRenderer.createID(nameMap, spec.getName(), "RAMP_D");
							deletedRamps.put(rampID, (Ramp)pp.getDiffusivity().val);
							cprops.put("RAMP_D", '\'' + rampID + '\'');
						}
						else {
							cprops.put("DIFFUSIVITY", Double.toString(((UnitDouble)pp.getDiffusivity().val).getValue(SI.METER.pow(2).divide(SI.SECOND))));
						}
						pp.setDiffusivity(Variant.def());
					}
					if(!pp.getViscosity().isDefault()) {
						if(pp.getViscosity().isRamp()) {
							String rampID = RampRenderer.createID(nameMap, spec.getName(), "RAMP_MU");
							deletedRamps.put(rampID, (Ramp)pp.getViscosity().val);
							cprops.put("RAMP_MU", '\'' + rampID + '\'');
						}
						else {
							cprops.put("VISCOSITY", Double.toString(((UnitDouble)pp.getViscosity().val).getValue(SI.KILOGRAM.divide(SI.METER.multiply(SI.SECOND)))));
						}
						pp.setViscosity(Variant.def());
					}
					// These values carry a set flag; clearing them writes 0 with the flag off.
					if(pp.isSigmaLJSet()) {
						cprops.put("SIGMALJ", Double.toString(pp.getSigmaLJ()));
						pp.setSigmaLJ(0, false);
					}
					if(pp.isEpsilonKLJSet()) {
						cprops.put("EPSILONKLJ", Double.toString(pp.getEpsilonKLJ()));
						pp.setEpsilonKLJ(0, false);
					}
					if(!pp.getRadCalSurrogate().equals(dpp.getRadCalSurrogate())) {
						cprops.put("RADCAL_ID", '\'' + pp.getRadCalSurrogate() + '\'');
						pp.setRadCalSurrogate(dpp.getRadCalSurrogate());
					}
					// Solid-phase values are moved only for aerosol species, and only those that
					// differ from the predefined species.
					if(pp.isAerosol()) {
						cprops.put("AEROSOL", ".TRUE.");
						if(!pp.getDensitySolid().equals(dpp.getDensitySolid())) {
							cprops.put("DENSITY_SOLID", Double.toString(pp.getDensitySolid().getValue(SI.KILOGRAM.divide(SI.METER.pow(3)))));
							pp.setDensitySolid(dpp.getDensitySolid());
						}
						if(!pp.getConductivitySolid().equals(dpp.getConductivitySolid())) {
							cprops.put("CONDUCTIVITY_SOLID", Double.toString(pp.getConductivitySolid().getValue(SI.WATT.divide(SI.KELVIN.multiply(SI.METER)))));
							pp.setConductivitySolid(dpp.getConductivitySolid());
						}
						if(!pp.getMeanDiameter().equals(dpp.getMeanDiameter())) {
							cprops.put("MEAN_DIAMETER", Double.toString(pp.getMeanDiameter().getValue(SI.METER)));
							pp.setMeanDiameter(dpp.getMeanDiameter());
						}
					}
					if(!pp.getSpecHeat().isDefault()) {
						if(pp.getSpecHeat().isRamp()) {
							String rampID = RampRenderer.createID(nameMap, spec.getName(), "RAMP_CP");
							deletedRamps.put(rampID, (Ramp)pp.getSpecHeat().val);
							cprops.put("RAMP_CP", '\'' + rampID + '\'');
						}
						else {
							cprops.put("SPECIFIC_HEAT", Double.toString(((UnitDouble)pp.getSpecHeat().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM.multiply(SI.KELVIN)))));
						}
						pp.setSpecHeat(Variant.def());
					}
					if(pp.isRefTempSet()) {
						cprops.put("REFERENCE_TEMPERATURE", Double.toString(pp.getRefTemp().getValue(SI.CELSIUS)));
						pp.setRefTemp(dpp.getRefTemp(), false);
					}
					// Only a constant reference enthalpy is moved; a set enthalpy in any other
					// form stays on the species.
					if(pp.isRefEnthalpySet() && pp.getRefEnthalpy().isConstant()) {
						cprops.put("REFERENCE_ENTHALPY", Double.toString(((UnitDouble)pp.getRefEnthalpy().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM))));
						pp.setRefEnthalpy(null);
					}
					if(!pp.getSpecHeatLiquid().isDefault()) {
						if(pp.getSpecHeatLiquid().isRamp()) {
							String rampID = RampRenderer.createID(nameMap, spec.getName(), "RAMP_CP_L");
							deletedRamps.put(rampID, (Ramp)pp.getSpecHeatLiquid().val);
							cprops.put("RAMP_CP_L", '\'' + rampID + '\'');
						}
						else {
							cprops.put("SPECIFIC_HEAT_LIQUID", Double.toString(((UnitDouble)pp.getSpecHeatLiquid().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM.multiply(SI.KELVIN)))));
						}
						pp.setSpecHeatLiquid(Variant.def());
					}
					if(pp.isDensityLiquidSet()) {
						cprops.put("DENSITY_LIQUID", Double.toString(((UnitDouble)pp.getDensityLiquid().val).getValue(SI.KILOGRAM.divide(SI.METER.pow(3)))));
						pp.setDensityLiquid(null);
					}
					if(pp.isVapTempSet()) {
						cprops.put("VAPORIZATION_TEMPERATURE", Double.toString(((UnitDouble)pp.getVapTemp().val).getValue(SI.CELSIUS)));
						pp.setVapTemp(null);
					}
					if(pp.isMeltingTempSet()) {
						cprops.put("MELTING_TEMPERATURE", Double.toString(((UnitDouble)pp.getMeltTemp().val).getValue(SI.CELSIUS)));
						pp.setMeltingTemp(null);
					}
					if(pp.isHoVaporizationSet()) {
						cprops.put("HEAT_OF_VAPORIZATION", Double.toString(((UnitDouble)pp.getHoVaporization().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM))));
						pp.setHoVaporization(null);
					}
					if(pp.isEoFormationSet()) {
						cprops.put("ENTHALPY_OF_FORMATION", Double.toString(((UnitDouble)pp.getEoFormation().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM))));
						pp.setEoFormation(null);
					}
					if(pp.isHVRefTempSet()) {
						cprops.put("H_V_REFERENCE_TEMPERATURE", Double.toString(((UnitDouble)pp.getHVRefTemp().val).getValue(SI.CELSIUS)));
						pp.setHVRefTemp(null);
					}

					// AIR is stripped first so it never appears among the indexed entries. Entries
					// are numbered from 1 in the map's iteration order. Type 2 writes
					// MASS_FRACTION, type 3 writes VOLUME_FRACTION, and other types write only
					// SPEC_ID. Example: a type 2 mix of A 0.2 and B 0.8 gives SPEC_ID(1)='A',
					// MASS_FRACTION(1)=0.2, SPEC_ID(2)='B', MASS_FRACTION(2)=0.8.
					if(spec.getComposition().size() > 0) {
						fixAirReferences(msd.exSpecs.get("AIR"), spec, d_warnings);

						int i = 1;
						for(Map.Entry<ExSpec,Double> entry : spec.getComposition().entrySet()) {
							cprops.put(String.format("%s(%d)", "SPEC_ID", i), '\'' + entry.getKey().getName() + '\'');
							if(spec.getType() == 2) {
								cprops.put(String.format("%s(%d)", "MASS_FRACTION", i), entry.getValue().toString());
							}
							else if(spec.getType() == 3) {
								cprops.put(String.format("%s(%d)", "VOLUME_FRACTION", i), entry.getValue().toString());
							}
							++i;
						}
						// Replaces the composition with an empty map once its entries are in the
						// properties.
						spec.setComposition(0, new LinkedHashMap<ExSpec,Double>());
					}

					// Merges the moved fields with whatever custom properties the species already
					// had.
					spec.setCustomFDSProps(CustomFDSProps.union(CustomFDSProps.get(cprops), spec.getCustomFDSProps()));
				}
				// Runs for every predefined-named species, so the fixAirReferences call below
				// returns early for them because type 0 is not a lumped type.
				spec.setType(0);
			}
			fixAirReferences(msd.exSpecs.get("AIR"), spec, d_warnings);
			fixEnthalpyOfFormation(spec);
		}
		// Ramps are rendered once, after all species, into one block appended to the unprocessed
		// records. The application's render properties are used when an application instance
		// exists, and defaults otherwise.
		if(!deletedRamps.isEmpty()) {
			d_warnings.addWarning(new Warning(
						Intl.intl("EltaBex no longer supports modifying predefined species."), 
						Intl.intl("Unsupported ramps moved to Additional Records.")));
			FDSRenderProps renderProps = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
			FDSStringRenderer ramps = new FDSStringRenderer(renderProps);
			RampRenderer.render(ramps, deletedRamps, new PinConnectionRenderer(nameMap));
			msd.unprocessedRecords += ramps;
		}
		// Called after all species edits, so the defaults are added to the updated list.
		msd.exSpecs.addDefaults();
	}

	/** Ensure that no lumped species includes AIR in its formulation. */
	private void fixAirReferences(ExSpec air, ExSpec curr, WarningReport warnings) {
		// Returns early for types other than 2 and 3 and when the model has no species named AIR.
		// Removing AIR leaves the other fractions as they were; they are not rescaled.
		if(curr.getType() != 2 && curr.getType() != 3) return; // ExSpec is not a lumped species type
		if(air == null) return; // The AIR species element has been deleted

		Map<ExSpec,Double> comp = curr.getComposition();
		if(comp.containsKey(air)) {
			warnings.addWarning(new Warning(
						Intl.intl("The lumped species AIR can not be used as a component of another lumped species."), 
						String.format(Intl.intl("AIR removed from the composition of species %s."), curr.getName())));
			comp.remove(air);
		}
	}

	/**
	 * For type 1 species with a constant value, the number read in kJ/kg is kept and tagged as
	 * kJ/mol, so 50 kJ/kg becomes 50 kJ/mol. Ramps and other types are left as they are.
	 */
	private void fixEnthalpyOfFormation(ExSpec spec) {
		if(spec.getType() == 1) {
			ExSpec.PrimitiveParams pp = spec.getPrimParams();
			Variant ioFormation = pp.getEoFormation();
			if(!ioFormation.isConstant()) return;
			double temp = ((UnitDouble)ioFormation.val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM));
			pp.setEoFormation(new UnitDouble(temp, SI.KILO(SI.JOULE).divide(SI.MOLE)));
		}
	}

	private void fixPre59Species(Serialized msd) {
		fixPre59Species(msd, d_warnings);
	}

	private static void fixPre59Species(Serialized msd, WarningReport warnings) {
		List<ExSpec> preds = new ArrayList<>();
		for(ExSpec spec : msd.exSpecs.flatten()) {
			if(ExSpecList.equalsPredefinedSpecies(spec)) preds.add(spec);
		}
	}

	/**
	 * Each material with liquid pyrolysis gets INITIAL_VAPOR_FLUX as a custom property, written in
	 * SIUS unit 73, with one warning per material.
	 */
	private void removePre60InitVaporFlux(Serialized msd) {
		for(Material mat : msd.matmgr.flatten()) {
			if(mat.getPyrolysis() instanceof LiquidPyrolysis) {
				Map<String,String> moveProps = new HashMap<>();
				moveProps.put("INITIAL_VAPOR_FLUX", Double.toString(
							((LiquidPyrolysis)mat.getPyrolysis()).d_iniVaporFlux.getValue(SIUS.unit(73))));
				mat.setCustomFDSProps(CustomFDSProps.union(CustomFDSProps.get(moveProps), mat.getCustomFDSProps()));

				d_warnings.addWarning(new Warning(
							"The variable Initial Vapor Flux is no longer supported.", 
							String.format(Intl.intl("INITIAL_VAPOR_FLUX for material %s moved to Advanced Parameters."), mat.getName())));
			}
		}
	}

	/**
	 * Moves every HVAC geometric component from the HVAC system tree into a new HVAC group under
	 * obstructions, recreating the intermediate groups so the nesting is kept. Returns before
	 * creating the group when there is nothing to move.
	 */
	private void reorganizePre62HVAC(Serialized msd) {
		Collection<IHvacGeomComp> toMove = msd.hvacSystem.flatten(IHvacGeomComp.class);
		if(toMove.isEmpty()) return;
		// A copy is iterated because members are removed from their parents inside the loop.
		toMove = new ArrayList<>(toMove);

		Composite hvacGeomGrp = msd.obstructions.newGroup(Intl.intl("HVAC"));
		msd.obstructions.add(hvacGeomGrp);

		// Map parent of each node. This will handle grouping of hvac objs.
		Map<Composite,Composite> cpMap = new IdentityHashMap<>();
		// Seeding the map makes direct children of the HVAC system land in the new group, and it
		// ends the upward recursion of getCopyParent there.
		cpMap.put(msd.hvacSystem, hvacGeomGrp);

		// The new PyroMod is not stored; only its construction over the model takes place here.
		new PyroMod(msd, false, false);
		for(IHvacGeomComp curr : toMove) {
			IPyroObject parent = curr.getParent();
			if(parent instanceof Composite) {
				// getCopyParent reads curr's current parent, so it has to run before curr is
				// removed from that parent.
				Composite newParent = getCopyParent(msd, cpMap, curr);
				((Composite)parent).remove(curr);
				newParent.add(curr);
			}
		}
		// Passes the set of HVAC groups that were mirrored into the obstruction tree to prune as
		// its filter.
		msd.hvacSystem.prune(Filters.accept(cpMap.keySet()));

		msd.setDomain(null);

		d_warnings.addWarning(new Warning(
					String.format(Intl.intl("HVAC ducts and nodes are now stored in the \"%s\" group."), msd.obstructions.getName()), 
					String.format(Intl.intl("Ducts and nodes have been moved to \"%s\"."), msd.obstructions.getName() + "->" + hvacGeomGrp.getName())));
	}

	/**
	 * Returns the group in the obstruction tree that mirrors curr's parent, creating mirrored
	 * ancestors on the way. Example: for hvacSystem > A > B > duct, A' is made under the HVAC
	 * group and B' under A'; a second duct in B then gets B' from the map at once. An object whose
	 * parent is not a Composite goes to the obstruction root.
	 */
	private static Composite getCopyParent(Serialized msd, Map<Composite,Composite> cpMap, IPyroObject curr) {
		IPyroObject currParent = curr.getParent();
		if(!(currParent instanceof Composite)) {
			return msd.obstructions;
		}
		Composite oldParent = (Composite)currParent;
		Composite newParent = cpMap.get(oldParent);
		if(newParent != null) return newParent; // We've already generated a parent

		Composite copyParent = getCopyParent(msd, cpMap, oldParent);
		newParent = copyParent.newGroup(Util.getName(oldParent));
		copyParent.add(newParent);
		cpMap.put(oldParent, newParent);
		return newParent;
	}

	private void updatePre63Surfs(Serialized msd) {
		updatePre63Surfs(msd, d_warnings);
	}

	/**
	 * Converts the old Adiabatic surface descriptor. Slip settings become FREE_SLIP, NO_SLIP or
	 * ROUGHNESS properties; roughness is written only when above zero, and any other slip kind is
	 * treated as rough. Predefined surfaces are reset to a bare Adiabatic with no custom
	 * properties. User surfaces that end up with any properties become constant-temperature
	 * surfaces with adiabatic regulation.
	 */
	public static void updatePre63Surfs(Serialized msd, WarningReport warnings) {
		for(Surface surf : msd.surfmgr.flatten()) {
			if(surf.getSurfDesc() instanceof SurfDescStatic.Adiabatic) {
				// Starts from the existing custom properties, so a surface that had any custom
				// property counts as changed even without slip data.
				Map<String,String> props = new LinkedHashMap<>(surf.getCustomFDSProps().getProps());
				SurfDescStatic.Adiabatic oldDesc = (SurfDescStatic.Adiabatic)surf.getSurfDesc();
				// Fix tangential boundary conditions
				if(oldDesc.slip instanceof ISlip.FreeSlip) {
					props.put("FREE_SLIP", ".TRUE.");
				}
				else if(oldDesc.slip instanceof ISlip.NoSlip) {
					props.put("NO_SLIP", ".TRUE.");
				}
				else if(((ISlip.RoughSlip)oldDesc.slip).roughness.getValueNoUnit() > 0) {
					props.put("ROUGHNESS", Double.toString(((ISlip.RoughSlip)oldDesc.slip).roughness.getValue(SI.METER)));
				}

				// The reset happens before the size check, so a predefined ADIABATIC loses its
				// properties whether or not the warning below is issued.
				if(surf.isPredefined()) {
					surf.setSurfDesc(new SurfDescStatic.Adiabatic());
					surf.setCustomFDSProps(CustomFDSProps.EMPTY);
				}

				if(props.size() > 0) {
					if(surf.isPredefined()) {
						// Warn user that ADIABATIC is modified
						warnings.addWarning(new Warning(
									Intl.intl("The default surface ADIABATIC can no longer be modified."), 
									Intl.intl("Slip conditions and custom properties removed from surface, ADIABATIC.")));
					}
					else {
						// Warn user that ADIABATIC was fixed
						surf.setCustomFDSProps(CustomFDSProps.get(props));
						surf.setSurfDesc(new ConstantTempSurfDesc(TempRegulation.newAdiabaticTR(null, false), new ParticleInjection(), IGeometry.DEFAULT));
						warnings.addWarning(new Warning(
									Intl.intl("Adiabatic surfaces are now specified using the Heater/Cooler type."), 
									String.format(Intl.intl("Surface %s is being converted to a Heater/Cooler surface type."), surf.getName())));
					}
				}
			}
		}
	}

	private void updatePre69Adiabatic(Serialized msd) {
		updatePre69Adiabatic(msd, d_warnings);
	}

	/**
	 * Converts each remaining user Adiabatic surface to a constant-temperature surface with
	 * adiabatic regulation; predefined ADIABATIC keeps its static descriptor. No warning is
	 * issued.
	 */
	public static void updatePre69Adiabatic(Serialized msd, WarningReport warnings) {
		for(Surface surf : msd.surfmgr.flatten()) {
			if(surf.getSurfDesc() instanceof SurfDescStatic.Adiabatic) {
				if(!surf.isPredefined()) {
					surf.setSurfDesc(new ConstantTempSurfDesc(TempRegulation.newAdiabaticTR(null, false), new ParticleInjection(), IGeometry.DEFAULT));
				}
			}
		}
	}

	private void updatePre65Surfs(Serialized msd) {
		updatePre65Surfs(msd, d_warnings);
	}

	/**
	 * Rebuilds layered surface descriptors. Slip settings move to custom properties as in the
	 * Adiabatic pass. The old geometry enum plus the LENGTH, WIDTH and INNER_RADIUS properties
	 * become an IGeometry object. Keys consumed by that geometry are removed from the properties
	 * and the rest stay, and temperature regulation is reset to its default.
	 */
	public static void updatePre65Surfs(Serialized msd, WarningReport warnings) {
		for(Surface surf : msd.surfmgr.flatten()) {
			if(surf.getSurfDesc() instanceof LayeredSurfDesc) {
				LayeredSurfDesc oldDesc = (LayeredSurfDesc)surf.getSurfDesc();
				Map<String,String> props = new HashMap<>();

				// Fix tangential boundary conditions
				if(oldDesc.d_slip instanceof ISlip.FreeSlip) {
					props.put("FREE_SLIP", ".TRUE.");
				}
				else if(oldDesc.d_slip instanceof ISlip.NoSlip) {
					props.put("NO_SLIP", ".TRUE.");
				}
				else if(((ISlip.RoughSlip)oldDesc.d_slip).roughness.getValueNoUnit() > 0) {
					props.put("ROUGHNESS", Double.toString(((ISlip.RoughSlip)oldDesc.d_slip).roughness.getValue(SI.METER)));
				}
				if(props.size() > 0) {
					// Merged before the geometry step re-reads the properties, so the slip keys
					// survive into the final property set.
					surf.setCustomFDSProps(CustomFDSProps.union(surf.getCustomFDSProps(), CustomFDSProps.get(props)));
					warnings.addWarning(new Warning(
								Intl.intl("Tangential boundary conditions can no longer be specified on layered surface."), 
								String.format(Intl.intl("Tangential boundary conditions for %s moved to Advanced."), surf.getName())));
				}

				// Fix geometry
				UnitDouble length = new UnitDouble(0, SI.METER);
				UnitDouble width = new UnitDouble(0, SI.METER);
				UnitDouble innerRadius = new UnitDouble(0, SI.METER);

				props = new LinkedHashMap<>(surf.getCustomFDSProps().getProps());
				// Values are parsed as metres, and a missing key leaves zero metres. A non-numeric
				// value makes parseDouble throw out of the load.
				if(props.containsKey("LENGTH")) {
					length = new UnitDouble(Double.parseDouble(props.get("LENGTH")), SI.METER);
				}

				if(props.containsKey("WIDTH")) {
					width = new UnitDouble(Double.parseDouble(props.get("WIDTH")), SI.METER);
				}

				if(props.containsKey("INNER_RADIUS")) {
					innerRadius = new UnitDouble(Double.parseDouble(props.get("INNER_RADIUS")), SI.METER);
				}

				IGeometry geom = IGeometry.DEFAULT;

				// Example: a flat layer with LENGTH 0.5 and no WIDTH becomes Cartesian(0.5 m, 0 m)
				// and loses its LENGTH key. A spherical layer keeps any LENGTH key, since only
				// INNER_RADIUS is consumed. Other enum values fall back to IGeometry.DEFAULT.
				if(oldDesc.d_geom.equals(LayeredSurfDesc.Geometry.CYLINDRICAL)) {
					geom = new IGeometry.Cylindrical(innerRadius,null,length);
					if(props.containsKey("INNER_RADIUS")) {
						props.remove("INNER_RADIUS");
					}
					if(props.containsKey("LENGTH")) {
						props.remove("LENGTH");
					}
				}
				else  if(oldDesc.d_geom.equals(LayeredSurfDesc.Geometry.SPHERICAL)) {
					geom = new IGeometry.Spherical(innerRadius,null);
					if(props.containsKey("INNER_RADIUS")) {
						props.remove("INNER_RADIUS");
					}

				}

				else  if(oldDesc.d_geom.equals(LayeredSurfDesc.Geometry.FLAT)) {
					geom = new IGeometry.Cartesian(length,width);
					if(props.containsKey("LENGTH")) {
						props.remove("LENGTH");
					}
					if(props.containsKey("WIDTH")) {
						props.remove("WIDTH");
					}

				}

				surf.setSurfDesc(new LayeredSurfDesc(geom, oldDesc.d_iReac, oldDesc.d_surfComp, oldDesc.d_specInj, oldDesc.d_partInj, oldDesc.d_burnAway, oldDesc.d_leakPath, 
							TempRegulation.newDefault()));
				surf.setCustomFDSProps(CustomFDSProps.get(props));
			}
		}
	}

	/**
	 * Emits at most one warning for the whole model, because the loop stops at the first solid
	 * particle with a non-constant distribution.
	 */
	private void removeSolidPartSizeDist(Serialized msd) {
		for(Particle curr : msd.particles.flatten()) {
			if(curr.getType() == Particle.Type.SOLID) {
				if(!curr.getDistribution().equals(Particle.Distribution.CONST)) {
					d_warnings.addWarning(new Warning(
								Intl.intl("Solid particles do not support size distribution."), 
								Intl.intl("Size distribution data removed from solid particles.")));
					break;
				}
			}
		}
	}

	private void addPeriodicSurface(Serialized msd) {
		addPeriodicSurface(msd, d_warnings);
	}

	/**
	 * When no surface is named PERIODIC, the predefined surfaces are added directly. Otherwise the
	 * user's surface is first renamed, using a generator that has every existing surface name
	 * registered so the new name collides with none. The predefined surfaces are added only after
	 * the reserved name is free.
	 */
	public static void addPeriodicSurface(Serialized msd, WarningReport warnings) {
		if(msd.surfmgr.get(PredefSurf.PERIODIC.toString()) == null) {
			msd.surfmgr.addPredefined();
		}
		else {
			// Periodic surface conflict with user's surface
			NameGenerator nameGen = new NameGenerator("Surfaces");
			for(Surface surf : msd.surfmgr.flatten()) {
				nameGen.registerName(surf.getName());
			}
			String userPeriodicSurfName = nameGen.generateValidName(PredefSurf.PERIODIC.toString());
			msd.surfmgr.get(PredefSurf.PERIODIC.toString()).setName(userPeriodicSurfName);
			msd.surfmgr.addPredefined();
			warnings.addWarning(new Warning(
						String.format(Intl.intl("The surface name %s conflicts with a reserved FDS surface name."), PredefSurf.PERIODIC.toString()),
						String.format(Intl.intl("User defined surface %s renamed as %s."), PredefSurf.PERIODIC.toString(), userPeriodicSurfName)));

		}
	}

	private void fixPre68SprayModels(Serialized msd) {
		fixPre68SprayModels(msd, d_warnings);
	}

	/**
	 * A model with several jets is skipped. A single jet whose longitude bounds differ by 360
	 * degrees, within 1e-5, is replaced by a jet built from velocity, orifice diameter, flow
	 * fraction 1 and the latitude bounds. Example: bounds -180 and 180 give |360 - 360| = 0, so
	 * the jet is replaced; 0 and 90 give 270, and it is kept.
	 */
	public static void fixPre68SprayModels(Serialized msd, WarningReport warnings) {
		for(SprayModel model : msd.sprayModels.flatten()) {
			if(model.getJets().size() > 1) continue; // It was created after 68
			SprayModel.Jet jet = model.getJets().get(0);
			if(Math.abs(Math.abs(jet.d_long1.getValue(NonSI.DEGREE_ANGLE) - jet.d_long2.getValue(NonSI.DEGREE_ANGLE)) - 360) < 1e-5) {
				// This is really an omni spray model
				SprayModel.Jet newJet = new SprayModel.Jet(jet.d_velocity, jet.d_orificeDiam, 1, jet.d_lat1, jet.d_lat2);
				model.setJets(Arrays.asList(newJet));
			}
		}
	}

	private void fixPre72ClonedPins(Serialized msd) { fixPre72ClonedPins(msd, d_warnings); }

	/**
	 * Makes each output pin of each control, and of each device that is a signal source, point
	 * back to its owner when it names another source. The test compares identity, so an equal but
	 * distinct owner is also replaced.
	 */
	public static void fixPre72ClonedPins(Serialized msd, WarningReport warnings) {
		for(ControlBridge ctrl : msd.controls.flatten()) {
			for(IOutPin out : ctrl.getOutputPins()) {
				if(out.getAttachedSource() != ctrl) out.setSource(ctrl);
			}
		}
		for(IDevice dev : msd.devices.flatten()) {
			if(dev instanceof ISignalSource) {
				for(IOutPin out : ((ISignalSource)dev).getOutputPins()) {
					if(out.getAttachedSource() != dev) {
						out.setSource((ISignalSource)dev);
					}
				}
			}
		}
	}

	private void fixPre73SprayModels(Serialized msd) {
		fixPre73SprayModels(msd, d_warnings);
	}

	/**
	 * Only single-jet models are inspected. A jet with neither orifice diameter nor velocity gets
	 * a velocity of 5 m/s and keeps its flow fraction and angle bounds. A jet with either value
	 * adds nothing, so the list stays empty and the model keeps its jets.
	 */
	public static void fixPre73SprayModels(Serialized msd, WarningReport warnings) {
		for(SprayModel model : msd.sprayModels.flatten()) {
			if(model.getJets().size() == 1) {
				List<SprayModel.Jet> newJets = new ArrayList<>();
				for(SprayModel.Jet jet : model.getJets()) {
					if(jet.d_orificeDiam == null && jet.d_velocity == null) {
						newJets.add(new SprayModel.Jet(new UnitDouble(5, SI.METER.divide(SI.SECOND)), null, jet.d_flowFrac, jet.d_long1, jet.d_long2, jet.d_lat1, jet.d_lat2));
					}
				}
				if(!newJets.isEmpty()) model.setJets(newJets);
			}
		}
	}

	private void fixPre75FireSpreadVents(Serialized msd) {
		fixPre75FireSpreadVents(msd, d_warnings);
	}

	public static void fixPre75FireSpreadVents(Serialized msd, WarningReport warnings) {
	}

	private void fixPre76SliceDuplicates(Serialized msd) {
		fixPre76SliceDuplicates(msd, d_warnings);
	}

	/**
	 * Every slice is cast to PlanarSlice, so the pass relies on slices being planar. Slices are
	 * grouped by plane, location and quantity. Within each group, the first slice after sorting is
	 * kept and the rest are removed from their parent list.
	 */
	public static void fixPre76SliceDuplicates(Serialized msd, WarningReport warnings) {
		// Remove duplicate 2D Slices. Earlier versions of EltaBex allowed 
		// multiple copies of the same 2D slice differing only by whether or
		// not they had a velocity vector.
		new PyroMod(msd, false, false);
		Map<PlanarSlice.PlanarSliceHash,List<Slice>> dupGroups = new HashMap<>();
		for(Slice slice : msd.slices.flatten()) {
			PlanarSlice ps = (PlanarSlice)slice;
			PlanarSlice.PlanarSliceHash hash = new PlanarSlice.PlanarSliceHash(ps.getPlane(), ps.getLocation(), ps.getQuantity());
			if(dupGroups.get(hash) == null) dupGroups.put(hash, new ArrayList<Slice>());
			dupGroups.get(hash).add(slice);
		}
		for(List<Slice> dupGroup : dupGroups.values()) {
			// Slices without a flow vector sort first, so one of them is kept when present; ties
			// fall back to hash codes. Example: of two matching slices, one with a vector, the one
			// without it is kept.
			dupGroup.sort(new Comparator<Slice>() {
					public int compare(Slice s1, Slice s2) {
						// Keep the slice without the vector
						if(s1.includeFlowVector() && !s2.includeFlowVector()) return 1;
						if(!s1.includeFlowVector() && s2.includeFlowVector()) return -1;
						else return Integer.compare(s1.hashCode(), s2.hashCode()); // Arbitrary
					}
				});
			dupGroup.remove(0); // Keep the first slice; the rest are removed from the model
			for(Slice slice : dupGroup) {
				((SliceList)slice.getParent()).remove(slice);
			}
		}
		msd.setDomain(null);
	}

	private void fix76BurnerVents(Serialized msd) {
		fix76BurnerVents(msd, d_warnings);
	}

	/**
	 * A vent counts as burning when any of its surfaces passes isValidFireSpreadSurf. A burning
	 * vent with a zero spread rate has the rate cleared to null, with a warning. Independently,
	 * any vent with a zero radius has it cleared to null, without a warning.
	 */
	private static void fix76BurnerVents(Serialized msd, WarningReport warnings) {
		for(IModelObj child : msd.obstructions.flatten()) {
			if(child instanceof Vent) {
				Vent vent = (Vent)child;
				boolean isBurnVent = false;
				for(Surface s : vent.getSurfaces()) {
					if(Vent.isValidFireSpreadSurf(s)) {
						isBurnVent = true;
						break;
					}
				}
				if(isBurnVent && vent.getFireSpreadRate() != null) {
					if(vent.getFireSpreadRate().getValueNoUnit() == 0) {
						vent.setFireSpreadRate(null);
						warnings.addWarning(new Warning(
									Intl.intl("The previous EltaBex version incorrectly assigned spread rate properties to burning vents."), 
									Intl.intl(String.format("Spread rate set inactive for Vent %s.", vent.getName()))));
					}
				}
				if(vent.getRadius() != null) {
					if(vent.getRadius().getValueNoUnit() == 0) {
						vent.setRadius(null);
					}
				}
			}
		}
	}

	private void fixBadSpecInj(Serialized msd) { fixBadSpecInj(msd, d_warnings); }

	/**
	 * Runs for every file version. Surface descriptors whose injection lists are present are
	 * rebuilt with new list objects, keeping every other field. Descriptors without injection
	 * data, and surface kinds not listed here, are skipped. General surfaces are rebuilt only when
	 * both their airflow list and their own list are present.
	 */
	private static void fixBadSpecInj(Serialized msd, WarningReport warnings) {
		for(Surface surf : msd.surfmgr.flatten()) {
			ISurfDesc desc = null;
			if(surf.getSurfDesc() instanceof InFlowSurfDesc) {
				InFlowSurfDesc inflow = (InFlowSurfDesc)surf.getSurfDesc();
				if(inflow.d_airFlow.d_rate.specInj == null) continue; // Properly saved surface
				desc = new InFlowSurfDesc(fixBadSpecInj(inflow.d_airFlow), inflow.d_temperature);
			}
			else if(surf.getSurfDesc() instanceof BlowerSurfDesc) {
				BlowerSurfDesc blower = (BlowerSurfDesc)surf.getSurfDesc();
				if(blower.d_airFlow.d_rate.specInj == null) continue; // Properly saved surface
				desc = new BlowerSurfDesc(blower.d_tempReg, fixBadSpecInj(blower.d_airFlow), blower.d_partInj, blower.d_geometry);
			}
			else if(surf.getSurfDesc() instanceof GeneralSurfDesc) {
				GeneralSurfDesc gen = (GeneralSurfDesc)surf.getSurfDesc();
				if(gen.d_airflow.d_rate.specInj == null || gen.d_specInj == null) continue; // Properly saved surface
				desc = new GeneralSurfDesc(gen.d_tempReg, gen.d_partInj, fixBadSpecInj(gen.d_specInj), gen.d_heatRelease, fixBadSpecInj(gen.d_airflow), gen.d_geometry);
			}
			else if(surf.getSurfDesc() instanceof LayeredSurfDesc) {
				LayeredSurfDesc layered = (LayeredSurfDesc)surf.getSurfDesc();
				if(layered.d_specInj == null) continue;
				desc = new LayeredSurfDesc(layered.d_geometry, layered.d_iReac, layered.d_surfComp, fixBadSpecInj(layered.d_specInj), layered.d_partInj, layered.d_burnAway, layered.d_leakPath, layered.d_temperature);
			}

			if(desc != null) surf.setSurfDesc(desc);
		}
	}

	/**
	 * Builds a new SpecInjList with the same injection type and a new ArrayList holding the same
	 * injection entries.
	 */
	private static SpecInjList fixBadSpecInj(SpecInjList specInj) {
		return new SpecInjList(specInj.injType, new ArrayList<>(specInj.getInjections()));
	}

	/**
	 * Recreates the airflow's rate in its own kind with a rebuilt injection list, keeping the
	 * profile. Each kind takes the same fields except ExSpecMassFlux, which has no value field. An
	 * unrecognized kind trips the assert and is returned unchanged when assertions are off.
	 */
	private static AirFlow fixBadSpecInj(AirFlow airflow) {
		AirFlow res;
		if(airflow.d_rate instanceof AirFlow.NormalVel) {
			AirFlow.NormalVel rateCast = (AirFlow.NormalVel)airflow.d_rate;
			res = new AirFlow(new AirFlow.NormalVel(rateCast.val, rateCast.tanVelU, rateCast.tanVelV, rateCast.func, 
					new SpecInjList(rateCast.specInj.injType, new ArrayList<>(rateCast.specInj.getInjections()))), airflow.d_profile);
		}
		else if(airflow.d_rate instanceof AirFlow.VolumeFlux) {
			AirFlow.VolumeFlux rateCast = (AirFlow.VolumeFlux)airflow.d_rate;
			res = new AirFlow(new AirFlow.VolumeFlux(rateCast.val, rateCast.tanVelU, rateCast.tanVelV, rateCast.func, 
					new SpecInjList(rateCast.specInj.injType, new ArrayList<>(rateCast.specInj.getInjections()))), airflow.d_profile);
		}
		else if(airflow.d_rate instanceof AirFlow.TotalMassFlux) {
			AirFlow.TotalMassFlux rateCast = (AirFlow.TotalMassFlux)airflow.d_rate;
			res = new AirFlow(new AirFlow.TotalMassFlux(rateCast.val, rateCast.tanVelU, rateCast.tanVelV, rateCast.func,
					new SpecInjList(rateCast.specInj.injType, new ArrayList<>(rateCast.specInj.getInjections()))), airflow.d_profile);
		}
		else if(airflow.d_rate instanceof AirFlow.ExSpecMassFlux) {
			AirFlow.ExSpecMassFlux rateCast = (AirFlow.ExSpecMassFlux)airflow.d_rate;
			res = new AirFlow(new AirFlow.ExSpecMassFlux(rateCast.tanVelU, rateCast.tanVelV, rateCast.func,
					new SpecInjList(rateCast.specInj.injType, new ArrayList<>(rateCast.specInj.getInjections()))), airflow.d_profile);
		}
		else {
			assert false;
			res = airflow;
		}
		return res;
	}

	/** Removes devices that controls still reference but that are no longer
	 * part of the model, and disconnects their outputs from the controls. */
	public static void fixBadDeviceRefs(Serialized msd) {
		// Each key pairs a sink with the origin source feeding it. Each value pairs the control
		// where the walk started with that control's direct source. Insertion order follows the
		// walk, so the removals below happen in that order.
		Map<Pair<ISignalSink/*end*/, ISignalSource/*origin*/>, Pair<ControlBridge/*connected*/, ISignalSource/*new origin*/>> nodes = new LinkedHashMap<>();

		for(ControlBridge control : msd.controls.flatten()) {
			getOriginalControl(control, nodes);
		}

		// Remove unused devices
		// NOTE: We have to do this after the nodes are mapped because if a device gets removed, its pins may be disconnected in the clean control
		for(Map.Entry<Pair<ISignalSink,ISignalSource>,Pair<ControlBridge,ISignalSource>> entry : nodes.entrySet()) {
			// A source is removed only when it is a device, is absent from the model's device
			// tree, and is neither a Timer nor the Clock. Its output pins are then disconnected
			// from the input pin of the sink recorded in the key.
			if(!msd.devices.containsDeep((IPyroObject)entry.getKey().v2)
					&& entry.getKey().v2 instanceof IDevice && !(entry.getKey().v2 instanceof Timer) && !(entry.getKey().v2 instanceof Clock)) {
				msd.devices.remove((IPyroObject)entry.getKey().v2);

				// Disconnect the outputs
				for(IOutPin outputPin : ((ISignalSource)entry.getKey().v2).getOutputPins()) {
					entry.getKey().v1.getInputPin().disconnect(outputPin);
				}
			}
		}
	}

	/**
	 * Starts one upstream walk per source wired into the control's input pin.
	 */
	private static void getOriginalControl(ControlBridge ctrl, Map<Pair<ISignalSink,ISignalSource>,Pair<ControlBridge,ISignalSource>> nodes) {
		for(ISignalSource src : ctrl.getInputPin().getConnectedSources()) {
			getOriginalControl(new Pair<ControlBridge,ISignalSource>(ctrl, src), ctrl, src, nodes);
		}
	}

	/**
	 * Walks upstream through sources that are also sinks, until it reaches one with no inputs or a
	 * source that is not a sink. It then records that source together with the sink directly
	 * downstream of it. Example: control C fed by control D, which is fed by device X, stores key
	 * (D, X) with value (C, D).
	 */
	private static void getOriginalControl(Pair<ControlBridge,ISignalSource> original, ISignalSink dst, ISignalSource src, Map<Pair<ISignalSink,ISignalSource>,Pair<ControlBridge,ISignalSource>> nodes) {
		if(src instanceof ISignalSink) {
			if(((ISignalSink)src).getInputPin().getConnectedSources().isEmpty()) {
				nodes.put(new Pair<ISignalSink,ISignalSource>(dst, src), original);
			}
			else {
				for(ISignalSource newSrc : ((ISignalSink)src).getInputPin().getConnectedSources()) {
					getOriginalControl(original, (ISignalSink)src, newSrc, nodes);
				}
			}
		}
		else {
			nodes.put(new Pair<ISignalSink,ISignalSource>(dst, src), original);
		}
	}

	/**
	 * Handles user burner surfaces whose leftover temperature regulation differs from the legacy
	 * default. Each is rendered into a scratch SURF record only to collect its ramps, and the
	 * record itself is discarded. When both a convective heat flux and a ramp-up (TAU_Q or RAMP_Q)
	 * appear, the ramp-up and its ramp are dropped. The collected ramps are returned as rendered
	 * text, empty when there are none. A null warnings argument skips reporting.
	 */
	public static String migrateBurnerTempRegToAdvanced(Collection<Surface> surfs, WarningReport<Warning> warnings) {
		FDSNameMap nmap = new FDSNameMap();
		PinConnectionRenderer pinRenderer = new PinConnectionRenderer(nmap);
		Map<String,Ramp> ramps = new HashMap<>();

		FDSRenderProps renderProps = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
		for(Surface surf : surfs) {
			if(surf.isPredefined()) continue;
			if(!(surf.getSurfDesc() instanceof BurnerSurfDesc)) continue;
			BurnerSurfDesc bdesc = (BurnerSurfDesc)surf.getSurfDesc();

			TempRegulation newDefTR = TempRegulation.legacyDefaultTR();
			TempRegulation oldTR = bdesc.getVestigialTempRegData();
			if(!newDefTR.equals(oldTR)) {
				// The burner still carries non-default temperature regulation data
				FDSRenderRecord fakeSurf = FDS6Const.newRenderRecord("SURF");
				SurfaceRenderer.renderTempRegulation(fakeSurf, nmap, ramps, surf, oldTR, false);
				if(fakeSurf.contains("CONVECTIVE_HEAT_FLUX") 
						&& (fakeSurf.contains("TAU_Q") || fakeSurf.contains("RAMP_Q"))) {
					// The user specified a temperature ramp up
					fakeSurf.setValue("TAU_Q", null);
					if(fakeSurf.contains("RAMP_Q")) {
						// Also remove the ramp
						ramps.remove(fakeSurf.get("RAMP_Q"));
						fakeSurf.setValue("RAMP_Q", null);
					}

					if(warnings != null) {
						warnings.addWarning(new Warning(
									String.format(Intl.intl("[%s] Ambiguous ramp-up."), surf.getName()), 
									Intl.intl("Using heat release ramp-up; temperature ramp-up removed.")));
					}
				}
			}
		}
		if(!ramps.isEmpty()) {
			FDSStringRenderer res = new FDSStringRenderer(renderProps);
			RampRenderer.render(res, ramps, pinRenderer);
			if(warnings != null) {
				// Issues one warning per moved ramp, naming it.
				for(String name : ramps.keySet()) {
					warnings.addWarning(new Warning(
								Intl.intl("Surface boundary conditions are no longer supported on burner surfaces."), 
								String.format(Intl.intl("Ramp %s moved to the Additional Records."), name)));
				}
			}
			return res.toString();
		}
		return "";
	}

	/**
	 * Returns the report that the passes run by readModel have filled.
	 */
	public WarningReport<Warning> getWarnings() { return d_warnings; }

	/**
	 * Reorders the members of each manager with Util.sort. Managers whose type is FDSObject, Grid
	 * or a supertype of either keep their order, as do managers whose type does not implement
	 * INamed. The manager list is copied before any reordering starts.
	 */
	private void sortManagers(Serialized msd) {
		for(Composite manager : new ArrayList<>(Hierarchy.flatten(PyroMod.getMembers(msd, true), Composite.class))) {
			Class type = manager.getType();

			/* FDS objects that have a one to one relationship with FDS input
			 * records will not have specified order. Everything else will be 
			 * sorted */
			if(type.isAssignableFrom(FDSObject.class) || type.isAssignableFrom(Grid.class)) continue;
			if(!INamed.class.isAssignableFrom(type)) continue; // Has no name to order
			manager.reorder(Util.sort(manager.getMembers()));
		}
	}

	/**
	 * For every sink, records each output pin that fed it together with the sink's input pin, then
	 * disconnects the sink's input entirely. An output pin feeding several sinks collects all of
	 * their input pins, so a caller can reconnect them from the map later.
	 */
	private static void disconnectControls(Collection<? extends ISignalSink> sinks, Map<IOutPin,List<IInPin>> outPins) {
		for(ISignalSink block : sinks) {
			for(IOutPin outPin : block.getInputPin().getConnections()) {
				List<IInPin> sinkIn = outPins.get(outPin);
				if(sinkIn == null) {
					sinkIn = new ArrayList<>(1);
					outPins.put(outPin, sinkIn);
				}
				sinkIn.add(block.getInputPin());
			}
			// Disconnect the input
			block.getInputPin().disconnectAll();
		}
	}

	/**
	 * Makes every obstruction face and vent refer to the surface manager's instance for a surface
	 * name. A surface whose name is unknown is added to the manager, so later references to that
	 * name in the walk resolve to it. A different instance with a known name is replaced. Example:
	 * an obstruction holding its own copy of a surface already managed under that name has that
	 * face swapped, adding one to numFixes.
	 */
	private void fixSurfRefs(Serialized msd) {
		List<Surface> newSurfs = new ArrayList<>();
		int numFixes = 0;
		for(FDSObject child : msd.obstructions.flatten(FDSObject.class)) {
			if(child instanceof IObstruction) {
				int fixesHere = 0;
				IObstruction obst = (IObstruction)child;
				Surface[] surfs = obst.getSurfaces();
				// Edits the array returned by getSurfaces in place and hands it back through
				// setSurfaces only when at least one face changed.
				for(int i = 0; i < surfs.length; ++i) {
					Surface s = surfs[i];
					Surface found = msd.surfmgr.get(s.getName());
					if(found == null) {
						msd.surfmgr.add(s);
						newSurfs.add(s);
					}
					else if(s != found) {
						// Obstruction is referring to another surface
						surfs[i] = found;
						++fixesHere;
					}
				}
				if(fixesHere > 0) obst.setSurfaces(surfs);
				numFixes += fixesHere;
			}
			else if(child instanceof Vent) {
				Vent vent = (Vent)child;
				Surface surf = vent.getSurface();
				Surface found = msd.surfmgr.get(surf.getName());
				if(found == null) {
					msd.surfmgr.add(surf);
					newSurfs.add(surf);
				}
				else if(surf != found) {
					vent.setSurface(found);
					++numFixes;
				}
			}
		}
		if(numFixes > 0) {
			System.err.println("Fixed " + numFixes + " invalid surface references.");
		}
		if(!newSurfs.isEmpty()) {
			// Joins the names with ", " for the warning, so two missing surfaces A and B read as
			// "A, B".
			String surfNames = ""; // List of the missing surfaces
			for(int i = 0; i < newSurfs.size(); ++i) {
				if(i > 0) surfNames += ", ";
				surfNames += newSurfs.get(i).getName();
			}
			d_warnings.addWarning(new Warning(
						String.format(Intl.intl("Found %d surface(s) missing from the model: %s"), newSurfs.size(), surfNames), 
						Intl.intl("Added extra surfaces to the model.")));
		}
	}

	/**
	 * A spray model with an empty jet list gets one default jet and a warning; models that have
	 * jets are untouched.
	 */
	public static void fixMissingJets(Serialized msd, WarningReport warnings) {
		for(SprayModel spray : msd.sprayModels.flatten()) {
			if(spray.getJets().isEmpty()) {
				warnings.addWarning(new Warning(
							String.format(Intl.intl("Invalid spray model \"%s\". Jet stream data missing."), spray.getName()), 
							Intl.intl("Default jet stream data added.")));
				spray.setJets(Arrays.asList(new SprayModel.Jet()));
			}
		}
	}

	private void fixPre82FanCurves(Serialized msd) {
		fixPre82FanCurves(msd, d_warnings);
	}

	/**
	 * Only fans using the pressure-drop model are handled, and their pressure-flow value is cast
	 * to Ramp. A ramp whose T unit type is 39 has each entry's axes swapped and is rebuilt with
	 * FLOW inputs; for example, (t=100, f=2) becomes (t=2, f=100). Any other ramp is replaced by a
	 * constant flow of 0 m³/s, with a warning.
	 */
	public static void fixPre82FanCurves(Serialized msd, WarningReport warnings) {
		for(IHvacObject object : msd.hvacSystem.flatten()) {
			if(object instanceof HvacFan) {
				HvacFan fan = (HvacFan)object;
				if(fan.getProp("opt_fan_model").equals(HvacFan.FAN_MODEL_PRESDROP)) {
					Ramp oldFlow = (Ramp)fan.getPressureFlow().val;
					if(oldFlow.getTUnitType() == 39) {
						// We reverse the axis of the previous fan implementation's curves
						List<Ramp.Entry> entries = new ArrayList<>(oldFlow.getRecords().size());
						for(Ramp.Entry point : oldFlow.getRecords()) {
							entries.add(new Ramp.Entry(point.f, point.t));
						}
						Ramp newFlow = new Ramp(entries, RampInputs.FLOW, RampInputs.FLOW, 39);
						fan.setPressureFlow(Variant.ramp(newFlow));

						warnings.addWarning(new Warning(
									Intl.intl("HVAC fans previously reversed values for fan curve tables."), 
									Intl.intl(String.format("Fan curve entries for fan %s have been reversed.", fan.getName()))));
					}
					else {
						// Invalid fan curve
						fan.setPressureFlow(Variant.constant(new UnitDouble(0, SI.METER.pow(3).divide(SI.SECOND))));
						warnings.addWarning(new Warning(
									Intl.intl("HVAC fans cannot be controlled by signal inputs."), 
									Intl.intl(String.format("Volume Flow Rate set to 0.0 for fan %s", fan.getName()))));
					}
				}
			}
		}
	}

	/**
	 * Warns once per cable failure detector, then removes them. Removals are gathered in a list
	 * first and applied after the scan finishes.
	 */
	private void fixPre83CableFailDetector(Serialized msd, WarningReport warnings) {
		for(IDevice device : msd.devices.flatten()) {
			if(device instanceof CableFailDetector) {
				warnings.addWarning(new Warning(
							Intl.intl("Cable failure detectors are no longer supported by FDS. "), 
							Intl.intl(String.format("Device %s is removed. Please check section 15.3.8 of FDS version 6 user's guide.",
									((CableFailDetector)device).getName()))));
			}
		}

		List<IDevice> toRemove = new ArrayList<>();

		for(IDevice device : msd.devices.flatten()) {
			if(device instanceof CableFailDetector) {
				// remove cable failure detector from the device list
				toRemove.add(device);
			}
		}

		for(IDevice device : toRemove) {
			msd.devices.remove(device);
		}
	}

	/**
	 * With evacuation disabled, the method only warns (when any of the eight evacuation lists is
	 * non-empty) and returns without changing the model. Otherwise, each non-empty list is
	 * rendered into the unprocessed records and all eight lists are cleared. Mesh and object
	 * evacuation settings move into custom properties, and the TIME and MISC evacuation values
	 * become custom properties and are reset to defaults. Global PERS settings that differ from
	 * defaults are written as a PERS record.
	 */
	public static void fixPre84Evac(Serialized msd, WarningReport warnings) {
		if(!msd.enableFdsEvac) {
			// Just warn user evacuation data is being removed
			if(!msd.perss.isEmpty() 
					|| !msd.exits.isEmpty() 
					|| !msd.evacs.isEmpty() 
					|| !msd.entrs.isEmpty() 
					|| !msd.evhos.isEmpty() 
					|| !msd.corrs.isEmpty() 
					|| !msd.evsss.isEmpty() 
					|| !msd.doors.isEmpty()) {
				warnings.addWarning(new Warning(
							Intl.intl("EltaBex no longer supports evacuation."), 
							Intl.intl("Unreferenced evacuation data will be removed from the model.")));
			}
			return; // Abort!
		}

		boolean overwriteWarn = false;

		// Each list is rendered into its own string and appended, so the records appear in the
		// order PERS, EXIT, EVAC, ENTR, EVHO, CORR, EVSS, DOOR.
		if(!msd.perss.isEmpty()) {
			FDSRenderProps renderProps = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
			FDSStringRenderer rider = new FDSStringRenderer(renderProps);
			new PersRenderer(msd.perss).render(rider, msd.perss.flatten());
			msd.unprocessedRecords += rider.toString();
			overwriteWarn = true;
		}
		if(!msd.exits.isEmpty()) {
			FDSRenderProps renderProps = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
			FDSStringRenderer rider = new FDSStringRenderer(renderProps);
			new ExitRenderer().render(rider, msd.exits.flatten());
			msd.unprocessedRecords += rider.toString();
			overwriteWarn = true;	
		}
		if(!msd.evacs.isEmpty()) {
			FDSRenderProps renderProps = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
			FDSStringRenderer rider = new FDSStringRenderer(renderProps);
			new EvacRenderer().render(rider, msd.evacs.flatten());
			msd.unprocessedRecords += rider.toString();
			overwriteWarn = true;
		}
		if(!msd.entrs.isEmpty()) {
			FDSRenderProps renderProps = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
			FDSStringRenderer rider = new FDSStringRenderer(renderProps);
			new EntrRenderer().render(rider, msd.entrs.flatten());
			msd.unprocessedRecords += rider.toString();
			overwriteWarn = true;
		}
		if(!msd.evhos.isEmpty()) {
			FDSRenderProps renderProps = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
			FDSStringRenderer rider = new FDSStringRenderer(renderProps);
			new EvhoRenderer().render(rider, msd.evhos.flatten());
			msd.unprocessedRecords += rider.toString();
			overwriteWarn = true;
		}
		if(!msd.corrs.isEmpty()) {
			FDSRenderProps renderProps = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
			FDSStringRenderer rider = new FDSStringRenderer(renderProps);
			new CorrRenderer().render(rider, msd.corrs.flatten());
			msd.unprocessedRecords += rider.toString();
			overwriteWarn = true;
		}
		if(!msd.evsss.isEmpty()) {
			FDSRenderProps renderProps = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
			FDSStringRenderer rider = new FDSStringRenderer(renderProps);
			new EvssRenderer().render(rider, msd.evsss.flatten());
			msd.unprocessedRecords += rider.toString();
			overwriteWarn = true;
		}
		if(!msd.doors.isEmpty()) {
			FDSRenderProps renderProps = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
			FDSStringRenderer rider = new FDSStringRenderer(renderProps);
			new DoorRenderer().render(rider, msd.doors.flatten());
			msd.unprocessedRecords += rider.toString();
			overwriteWarn = true;
		}

		msd.perss.clear();
		msd.exits.clear();
		msd.evacs.clear();
		msd.entrs.clear();
		msd.evhos.clear();
		msd.corrs.clear();
		msd.evsss.clear();
		msd.doors.clear();

		if(overwriteWarn) {
			warnings.addWarning(new Warning(
						Intl.intl("EltaBex no longer supports evacuation."), 
						Intl.intl("Evacuation namelists moved to the additional records section.")));
		}

		// Move mesh evacuation parameters to Advanced
		for(Grid grid : msd.grids.flatten()) {
			boolean needWarn = false;
			Map<String,String> props = new HashMap<>();
			if(grid.getEvacuation()) {
				needWarn = true;
				props.put("EVACUATION", ".TRUE.");
				grid.setEvacuation(false);
			}
			if(grid.getEvacHumans()) {
				needWarn = true;
				props.put("EVAC_HUMANS", ".TRUE.");
				grid.setEvacHumans(false);
			}
			// EVAC_Z_OFFSET is moved only for meshes that had an evacuation flag set, and it is
			// then reset to 0.6+0.4, that is 1.0 m.
			if(needWarn) {
				FDSRenderProps renderProps = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
				Pair<String,String> render = FDS6Const.getRecordSpecs().get("MESH").renderField(renderProps, "EVAC_Z_OFFSET", grid.getEvacZOffset());
				props.put(render.v1, render.v2);
				grid.setEvacZOffset(new UnitDouble(0.6+0.4, SI.METER));
			}
			if(needWarn) {
				grid.setCustomFDSProps(CustomFDSProps.union(grid.getCustomFDSProps(), CustomFDSProps.get(props)));
				warnings.addWarning(new Warning(
							Intl.intl("EltaBex no longer supports evacuation."), 
							String.format(Intl.intl("Evacuation parameters for mesh %s moved to Advanced Parameters."), grid.getName())));
			}
		}

		// move evac parameters from FDS objects to Advanced
		for(IModelObj child : msd.obstructions.flatten()) {
			if(!(child instanceof FDSObject)) continue;
			FDSObject eo = (FDSObject)child;

			EvacProps evac = eo.getEvac();
			boolean needWarn = false;
			Map<String,String> props = new HashMap<>();
			// Only evacuation value 2 is written as EVACUATION=.TRUE.. Every FDS object has its
			// evacuation properties reset to the default afterwards, whether or not it was
			// reported.
			if(evac.evacuation == 2) {
				needWarn = true;
				props.put("EVACUATION", ".TRUE.");
			}
			if(evac.mesh != null) {
				needWarn = true;
				FDSRenderProps renderProps = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
				Pair<String,String> render = FDS6Const.getRecordSpecs().get("OBST").renderField(renderProps, "MESH_ID", evac.mesh.getName());
				props.put(render.v1, render.v2);
			}
			if(needWarn) {
				eo.setCustomFDSProps(CustomFDSProps.union(eo.getCustomFDSProps(), CustomFDSProps.get(props)));
				warnings.addWarning(new Warning(
							Intl.intl("EltaBex no longer supports evacuation."), 
							String.format(Intl.intl("Evacuation parameters for mesh %s moved to Advanced Parameters."), child.getName())));
			}
			eo.setEvac(EvacProps.DEFAULT);
		}

		// move evac parameters from TIME and MISC to Simulation Parameters 
		{
			Map<String,String> miscProps = new HashMap<>();
			Map<String,String> timeProps = new HashMap<>();

			FDSRecordSpec miscRec = FDS6Const.getRecordSpecs().get("MISC");
			FDSRecordSpec timeRec = FDS6Const.getRecordSpecs().get("TIME");

			// removed variables
			FDSRenderProps renderProps = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
			// These five values are rendered unconditionally, so the MISC and TIME custom
			// properties gain them even when unchanged. renderField returns the key together with
			// the formatted value.
			Pair<String,String> render = miscRec.renderField(renderProps, "EVACUATION_MC_MODE", msd.simParams.getMisc().getEvacProp("EVACUATION_MC_MODE"));
			miscProps.put(render.v1, render.v2);
			render = miscRec.renderField(renderProps, "EVAC_PRESSURE_ITERATIONS", msd.simParams.getMisc().getEvacProp("PRESSURE_ITERATIONS"));
			miscProps.put(render.v1, render.v2);
			render = miscRec.renderField(renderProps, "EVAC_TIME_ITERATIONS", msd.simParams.getMisc().getEvacProp("TIME_ITERATIONS"));
			miscProps.put(render.v1, render.v2);
			render = timeRec.renderField(renderProps, "EVAC_DT_STEADY_STATE", msd.simParams.getTime().getEvacProp("EVAC_DT_STEADY_STATE"));

			timeProps.put(render.v1, render.v2);
			render = timeRec.renderField(renderProps, "EVAC_DT_FLOWFIELD", msd.simParams.getTime().getEvacProp("EVAC_DT_FLOWFIELD"));
			timeProps.put(render.v1, render.v2);

			msd.simParams.setCustomFDSProps("MISC", CustomFDSProps.union(msd.simParams.getCustomFDSProps("MISC"), CustomFDSProps.get(miscProps)));
			msd.simParams.setCustomFDSProps("TIME", CustomFDSProps.union(msd.simParams.getCustomFDSProps("TIME"), CustomFDSProps.get(timeProps)));

			// set default Evac surface as custom property
			Object evacSurfDefault = msd.simParams.getMisc().getEvacProp("EVAC_SURF_DEFAULT");
			if(evacSurfDefault != null) {
				Surface defaultSurf = (Surface) evacSurfDefault;
				Map<String,String> surfProps = new HashMap<>();
				surfProps.put("EVAC_SURF_DEFAULT",".TRUE.");
				defaultSurf.setCustomFDSProps(CustomFDSProps.union(defaultSurf.getCustomFDSProps(), CustomFDSProps.get(surfProps)));
			}

			// set default values for Evac
			msd.simParams.getMisc().initEvacProps(msd.surfmgr);
			msd.simParams.getTime().setEvacProps(SimParams.Time.initEvacProps());

			// Evacuation properties for PERS namelist
			// Pers Global properties that differ from the defaults are
			// written to a PERS namelist in the additional records.
			Pers globalPers = msd.simParams.getPersGlobals();
			// A fresh Pers with the same name supplies the default values for the comparison.
			Pers defaultPers = new Pers(globalPers.getName());

			// Only if Pers Global properties have changed do we add these properties to PERS namelist
			if(msd.enableFdsEvac) {
				// A difference in either property list is enough. The record then carries every
				// GLOBAL_PROPS value, not only the changed ones, and nothing from
				// GLOBAL_PROPS_SPECIAL.
				if(!Pers.diff(PersRenderer.GLOBAL_PROPS, globalPers, defaultPers).isEmpty() || 
						!Pers.diff(PersRenderer.GLOBAL_PROPS_SPECIAL, globalPers, defaultPers).isEmpty()) {
					SingletonRecords records = new SingletonRecords();
					records.persRec.setValue("ID", globalPers.getName());

					for(String propName : PersRenderer.GLOBAL_PROPS) {
						records.persRec.setValue(propName, globalPers.getProp(propName), false);
					}

					FDSRenderRecord persRec = records.persRec;
					FDSStringRenderer renderString = new FDSStringRenderer(renderProps);
					renderString.render(persRec, null);
					msd.unprocessedRecords += renderString.toString();
				}
			}

			msd.simParams.clearPers();

			warnings.addWarning(new Warning(
						Intl.intl("EltaBex no longer supports evacuation."), 
						Intl.intl("Evacuation parameters for TIME and MISC namelists moved Simulation Parameters - Advanced.")));
		}
	}

	/**
	 * Brings models up to the FDS 6.3 conventions. Some steps only produce warnings: mesh
	 * synchronization, HRRPUA_SHEET and HRRPUV_AVERAGE. Other steps change the model: each
	 * reaction's radiative fraction is set, gauge heat-flux devices get emissivity 0.9, and
	 * devices and slices using TURBULENCE_RESOLUTION are removed.
	 */
	public static void fds_6_3_update(Serialized msd, WarningReport warnings) {
		// Warn user of removed variable SYNCHRONIZATION        
		{
			boolean warn = false;
			for(Grid grid : msd.grids.flatten()) {
				if(!grid.syncTimeStep()) {
					warn = true;
					break;
				}
			}
			if(warn) warnings.addWarning(new Warning(
						Intl.intl("As of FDS 6.3, SYNCHRONIZATION is no longer defined."), 
						Intl.intl("Removing variable Synchronize Meshes from affected Meshes.")));
		}

		// Shift variable RADIATIVE_FRACTION from the RADI to REAC namelist
		UnitDouble radiFrac = null;
		{
			// The fraction is compared exactly with 0.35. When equal, radiFrac stays null and each
			// reaction below receives null. Otherwise it is wrapped with SIUS unit 28 and applied
			// to every reaction.
			double currRadiFrac = msd.simParams.getRadiTransport().getRadiativeLossFraction();
			if(currRadiFrac != 0.35) {
				radiFrac = SIUS.newud(currRadiFrac, 28); // We got the fraction from the sim params

				String fix;
				if(!msd.reactions.isEmpty()) fix = Intl.intl("Radiative Loss Fraction applied to all Reactions.");
				else fix = Intl.intl("Radiative Loss Fraction removed from Simulation Parameters.");
				warnings.addWarning(new Warning(
							Intl.intl("FDS variable RADIATIVE_FRACTION moved from &RADI to &REAC namelist."), 
							fix));
			}
		}

		// Remove variables HRRPUA_SHEET and HRRPUV_AVERAGE
		{
			boolean haveHRRPUA = false;
			boolean haveHRRPUV = false;
			for(Reaction curr : msd.reactions.flatten()) {
				curr.setRadiativeFraction(radiFrac);
				// A reaction counts when its value differs from 200 kW/m² (or from 2500 kW/m³
				// below). One warning is issued per quantity, however many reactions differ.
				if(!curr.getHrrpuaSheet().equals(new UnitDouble(200, SI.KILO(SI.WATT).divide(SI.METER.pow(2))))) {
					haveHRRPUA = true;
				}
				if(!curr.getHrrpuvAvg().equals(new UnitDouble(2500, SI.KILO(SI.WATT).divide(SI.METER.pow(3))))) {
					haveHRRPUV = true;
				}
			}

			if(haveHRRPUA) warnings.addWarning(new Warning(
						Intl.intl("FDS variable HRRPUA_SHEET dropped from &REAC namelist."), 
						Intl.intl("Maximum heat release rate per unit area removed from Reactions.")));
			if(haveHRRPUV) warnings.addWarning(new Warning(
						Intl.intl("FDS variable HRRPUV_AVERAGE dropped from &REAC namelist."), 
						Intl.intl("Maximum heat release rate per unit volume removed from Reactions.")));
		}

		// Reset gauge emissivity and remove devices with unsupported quantities
		{
			List<IDevice> removeDevCPUD = new ArrayList<>(msd.devices.flatten().size());
			for(IDevice dev : msd.devices.flatten()) {
				// Every gauge heat-flux device gets emissivity 0.9, whatever value it held before.
				if(dev instanceof GaugeHeatFluxMeasurer) {
					((GaugeHeatFluxMeasurer)dev).setGaugeEmissivity(0.9); // new default value of 0.9
				}
				else if(dev instanceof GasPointMeasurer) {
					if(((GasPointMeasurer)dev).getQuantity().get().equals(Quantity.TURBULENCE_RESOLUTION)) {
						warnings.addWarning(new Warning(
									Intl.intl("Quantity TURBULENCE RESOLUTION is no longer supported by FDS."), 
									String.format(Intl.intl("Solid-phase device %s removed from model."), dev.getName())));
						removeDevCPUD.add(dev);
					}
				}
			}
			// Removal waits until the scan over devices has finished.
			msd.devices.removeAll(removeDevCPUD);
		}

		// Remove TURBULENCE RESOLUTION slices from model.
		{
			List<Slice> removeSliceCPUD = new ArrayList<>(msd.devices.flatten().size());
			for(Slice slc : msd.slices.flatten()) {
				if(slc.getQuantity().get().equals(Quantity.TURBULENCE_RESOLUTION)) removeSliceCPUD.add(slc);
			}

			if(!removeSliceCPUD.isEmpty()) {
				warnings.addWarning(new Warning(
							Intl.intl("Quantity TURBULENCE RESOLUTION is no longer supported by FDS."), 
							Intl.intl("TURBULENCE RESOLUTION slices removed from model.")));
				msd.slices.removeAll(removeSliceCPUD);
			}
		}

	}

	/**
	 * Replaces the stored lapse rate with its conversion to SIUS unit 5.
	 */
	public static void manuallyConvertPre86AtmGradUnits(Serialized msd, WarningReport warnings) {
		SimParams.Environment env = msd.simParams.getEnvironment();
		env.setAtmLapseRate(env.getAtmLapseRate().convert(SIUS.unit(5)));
	}

	/**
	 * Generates crease elements for obstructions, holes and generic geometry sources from their
	 * facets and surface props. Returns whether any geometry changed, and false at once when there
	 * are no such objects.
	 */
	public static boolean generatePre87Elements(Serialized msd, WarningReport warnings) {
		Collection<IPyroGeomSrc> geoms = new ArrayList<>(); // Get all IPyroGeomSrc objects.
		geoms.addAll(msd.obstructions.flatten(IObstruction.class));
		geoms.addAll(msd.obstructions.flatten(IHole.class));
		geoms.addAll(msd.obstructions.flatten(GenericGeomSrc.class));
		if(geoms.isEmpty()) return false;

		System.out.println("Generating creases for legacy objects...");
		theTimer tm = new theTimer();
		boolean changed = false;
		Map<IGeom,IElemSource> creaseCache = new LinkedHashMap<>();
		for(IPyroGeomSrc srcObj : geoms) {
			IGeomNode geom = srcObj.getGeom();
			IPropsSrc srcProps;
			// Generic sources use their display props. An obstruction with one surface gets a
			// uniform white face for it, while several surfaces give one white face prop per
			// surface, in order. Holes get a uniform white face with no surface.
			if(srcObj instanceof GenericGeomSrc) {
				srcProps = ((GenericGeomSrc)srcObj).getDisplayProps();
			}
			else if(srcObj instanceof IObstruction) {
				Surface[] surfs = ((IObstruction)srcObj).getSurfaces();
				if(surfs.length == 1) {
					srcProps = new UniformProps(new IPrimProps.Face(Color.WHITE, surfs[0], 0));
				}
				else {
					IPrimProps[] props = theUtil.toArray(theUtil.map(Arrays.asList(surfs), s -> new IPrimProps.Face(Color.WHITE, s, 0)), IPrimProps.class);
					srcProps = new FlattenedProps(props);
				}
			}
			else {
				srcProps = new UniformProps(new IPrimProps.Face(Color.WHITE, null, 0));
			}

			final IElemSource creases;
			// Non-empty leaf geometry goes through the cache keyed by geometry, so objects with
			// equal leaf geometry share one result, computed with the first such object's props
			// and orientation. Other nodes are flattened and computed each time.
			if(geom.getLocalGeom() != EmptyGeom.INSTANCE && geom.isLeaf()) {
				creases = creaseCache.computeIfAbsent(geom.getLocalGeom(), g -> {
						return Elements.generateCreasesFromFacets(g, srcProps, geom.getLocalElements().get(Elements.ORIENT));
					});
			}
			else {
				IGeomNode flat = geom.flatten(2);
				creases = Elements.generateCreasesFromFacets(flat.getLocalGeom(), srcProps, flat.getLocalElements().get(Elements.ORIENT));
			}

			// ALL_CREASE leaves the object's geometry untouched; otherwise each corner's crease is
			// taken from the generated source.
			if(creases == Elements.ALL_CREASE) continue;
			IGeomNode newGeom = geom.applyElements(Elements.CREASE, (crnr,orig) -> creases.getPrimSource(crnr));
			changed |= (newGeom != geom);

			srcObj.setGeom(newGeom);
		}
		System.out.printf("Creases complete (%g s)%n", tm.curr());
		return changed;
	}

	/**
	 * Runs every surfaced object's geometry tree through reorganizePre88NodeUV and stores the
	 * result. Because changed starts true, the method returns true whenever at least one such
	 * object exists, and false only when there are none.
	 */
	private boolean reorganizePre88UV(Serialized msd) {
		boolean changed = true; // There's no way we're going to prove that no geometry is affected
		Collection<ISurfObj> geoms = msd.obstructions.flatten(ISurfObj.class);
		if(geoms.isEmpty()) return false;

		Map<IPropertySet,IPropertySet> legElemCache = new IdentityHashMap<>(); // CPU Optimization: Lots of sub-nodes might share the same elements
		for(ISurfObj go : geoms) {
			IGeomNode geom = go.getGeom();
			IGeomNode newGeom = reorganizePre88NodeUV(geom, legElemCache);
			changed |= (newGeom != geom);
			go.setGeom(newGeom);
		}
		return changed;
	}

	/**
	 * Rewrites legacy element props with Elements.fixLegacy, caching results by identity, and
	 * rebuilds the node with the new props and children. A leaf whose props are unchanged is
	 * returned as is. Any node with children is rebuilt, but its child list is copied only when a
	 * child changed. Example: of three children where only the second changes, the list is copied
	 * and index 1 replaced.
	 */
	private static IGeomNode reorganizePre88NodeUV(IGeomNode node, Map<IPropertySet,IPropertySet> legElemCache) {
		IPropertySet prevProps = node.getLocalElements();
		IPropertySet newProps = legElemCache.computeIfAbsent(prevProps, f -> Elements.fixLegacy(f));

		if(newProps == prevProps && node.getChildren().isEmpty()) return node; // Nothing to update

		Collection<IGeomNode> newChildren = node.getChildren();
		ArrayList<IGeomNode> newChildList = null; // We'll allocate this if needed
		int chIdx = 0;
		for(IGeomNode prevChild : newChildren) {
			IGeomNode newChild = reorganizePre88NodeUV(prevChild, legElemCache);
			if(newChild != prevChild) {
				if(newChildList == null) {
					newChildList = new ArrayList<>(node.getChildren());
				}
				newChildList.set(chIdx, newChild);
			}
			++chIdx;
		}
		if(newChildList != null) newChildren = newChildList;
		return GeomNodeUtil.newNode(node.getLocalTransform(), node.getLocalGeom(), newProps, newChildren);
	}

	/** Fix any surfaces made from extra IDs. */
	private void fixPre89ImportedSurfs(Serialized msd) {
		// A surface whose descriptor is one of the five static predefined kinds, but which is not
		// itself the predefined surface of that kind, is switched to a basic descriptor. A warning
		// names the old kind.
		for(Surface surf : msd.surfmgr.flatten()) {
			if(isBadSurfCombo(surf, SurfDescStatic.Adiabatic.class) 
					|| isBadSurfCombo(surf, SurfDescStatic.Hvac.class) 
					|| isBadSurfCombo(surf, SurfDescStatic.Mirror.class) 
					|| isBadSurfCombo(surf, SurfDescStatic.Open.class) 
					|| isBadSurfCombo(surf, SurfDescStatic.Periodic.class)) {
				String adtl = String.format(Intl.intl("Surface was created with an invalid surface type"));
				String gen = String.format(Intl.intl("Changed surface type on \"%1$s\" from \"%2$s\" to \"Basic\""), 
							surf.getName(), 
							((SurfDescStatic)surf.getSurfDesc()).getPredefType().name());
				d_warnings.addWarning(new Warning(adtl, gen));
				surf.setSurfDesc(Surface.newBasicDesc());
			}
		}
	}

	/**
	 * True when the descriptor is of surfType and the surface is not the predefined one for the
	 * descriptor's own predefined type.
	 */
	private static boolean isBadSurfCombo(Surface surf, Class<? extends SurfDescStatic> surfType) {
		ISurfDesc surfDesc = surf.getSurfDesc();
		return surfType.isInstance(surfDesc) && !surf.isPredefined(surfType.cast(surfDesc).getPredefType());
	}

	/** Replaces surfaces that an obstruction does not accept with INERT. */
	private void fixPre89BadObstSurfs(Serialized msd) {
		// INERT is looked up once and assumed present. Each obstruction's own surface filter
		// decides which faces are replaced.
		Surface inert = msd.surfmgr.get(PredefSurf.INERT);
		assert inert != null;
		for(IObstruction obst : msd.obstructions.flatten(IObstruction.class)) {
			Predicate<Surface> surfFilter = obst.getSurfFilter();
			Surface[] surfs = obst.getSurfaces();
			Surface[] replacement = surfs;
			for(int i = 0; i < surfs.length; ++i) {
				if(!surfFilter.test(surfs[i])) {
					// The array is copied on the first rejected face, so the array from
					// getSurfaces is never written. setSurfaces runs only when something changed,
					// with one warning per obstruction.
					if(replacement == surfs) {
						replacement = Arrays.copyOf(surfs, surfs.length);
					}
					replacement[i] = inert;
				}
			}

			if(replacement != surfs) {
				obst.setSurfaces(replacement);
				String gen = Intl.intl("Invalid surface assigned to obstruction.");
				String adtl = String.format(
						Intl.intl("Obstruction \"%s\": Faces assigned to MIRROR, OPEN, PERIODIC, or HVAC switched to INERT"), 
						obst.getName());
				d_warnings.addWarning(new Warning(gen, adtl));
			}
		}
	}

	/**
	 * Groups sprinklers by dry pipe, by identity and in first-seen order, and warns for each pipe
	 * that has exactly one sprinkler. Pipes with several sprinklers and sprinklers without a pipe
	 * produce nothing. The model itself is not changed.
	 */
	public static void warnPre91SingleSprkDryPipe(Serialized msd, WarningReport<Warning> warnings) {
		Map<DryPipe,List<Sprinkler>> dry2spr = new LinkedIdentityHashMap();

		for(Sprinkler spr : msd.devices.flatten(Sprinkler.class)) {
			DryPipe dry = spr.getDryPipe();
			if(dry == null) continue; // No dry pipe to check

			List<Sprinkler> attached = dry2spr.computeIfAbsent(dry, s -> new ArrayList<>());
			attached.add(spr);
		}
		dry2spr.entrySet().stream()
			.filter(e -> e.getValue().size() == 1)
			.forEach(e -> {
					String gen = Intl.intl("Behavior has changed for a single sprinkler attached to a dry pipe.");
					String adtl = String.format(Intl.intl("%s: Nozzle will now activate after the dry pipe delay rather than immediately."), 
							e.getValue().get(0).getName());
					warnings.addWarning(new Warning(gen, adtl));
				});
	}

	/** Moves controls of aircoils and fans to the ducts that use them; these
	 * objects can no longer be controlled directly. */
	public static void warnPre92HvacCtrls(Serialized msd, WarningReport<Warning> warnings) {
		// Ducts are collected once and searched for each aircoil and fan that has control inputs.
		// A matching duct whose input is already fed is skipped. The first free one receives all
		// of the object's connections, after which the object's input is disconnected. An object
		// with no free matching duct is disconnected and reported.
		Collection<IModelObj> ducts = msd.obstructions.flatten(obj -> obj instanceof HvacDuct);

		for(IHvacObject hvac : msd.hvacSystem.flatten()) {
			if(hvac instanceof HvacAircoil) {
				HvacAircoil aircoil = (HvacAircoil)hvac;
				IInPin aircoilIn = aircoil.getInputPin();
				if(aircoilIn.getConnectedSources().isEmpty()) continue;

				boolean located = false;
				for(IModelObj obj : ducts) {
					HvacDuct duct = (HvacDuct)obj;
					if(theUtil.equal(duct.getProp("AIRCOIL_ID"), aircoil)) {
						// For aircoils, a duct counts as fed when it has connected sources; for
						// fans, below, it counts as fed when it has any connections.
						if(!duct.getInputPin().getConnectedSources().isEmpty()) continue;

						for(IOutPin conn : aircoilIn.getConnections()) {
							duct.getInputPin().connect(conn);
						}
						located = true;

						String gen = Intl.intl("Aircoils can no longer be automated by a Control.");
						String adtl = String.format(Intl.intl("Controls for Aircoil %s have been moved to HVAC Duct %s"), 
								aircoil.getName(), duct.getName());
						warnings.addWarning(new Warning(gen, adtl));
						aircoilIn.disconnectAll();
					}
				}

				if(!located) {
					String gen = "Aircoils can no longer be automated by a Control.";
					String adtl = String.format("Aircoil %s is no longer managed by a control.", aircoil.getName());
					warnings.addWarning(new Warning(gen, adtl));

					aircoilIn.disconnectAll();
				}
			}
			else if(hvac instanceof HvacFan) {
				HvacFan fan = (HvacFan)hvac;
				IInPin inPin = fan.getInputPin();
				if(inPin.getConnectedSources().isEmpty()) continue;

				boolean located = false;
				for(IModelObj obj : ducts) {
					HvacDuct duct = (HvacDuct)obj;
					if(theUtil.equal(duct.getProp("FAN_ID"), fan)) {
						if(!duct.getInputPin().getConnections().isEmpty()) continue;

						for(IOutPin conn : inPin.getConnections()) {
							duct.getInputPin().connect(conn);
						}
						located = true;

						warnings.addWarning(new Warning(
									Intl.intl("Fans can no longer be automated by a Control."), 
									String.format(Intl.intl("Controls for Fan %s have been moved to HVAC Duct %s"), fan.getName(), duct.getName())));
						inPin.disconnectAll();
					}
				}

				if(!located) {
					warnings.addWarning(new Warning(
								Intl.intl("Fans can  no longer be automated by a Control."), 
								String.format(Intl.intl("Fan %s is no longer managed by a control."), fan.getName())));
					inPin.disconnectAll();
				}
			}
		}
	}

	/**
	 * Adjusts airflow on three surface kinds. In-flow and general surfaces with a negative total
	 * mass flux get it set to zero. Blower surfaces with a total mass flux are converted to a zero
	 * volume flux in SIUS unit 24, keeping tangential velocities, time function and injections. On
	 * all three kinds, a per-species mass flux with a non-default time function has that function
	 * reset to the default.
	 */
	public static void warnPre94OutflowSurfs(Serialized msd, WarningReport warnings) {
		for(Surface surf : msd.surfmgr.flatten()) {
			if(surf.getSurfDesc() instanceof InFlowSurfDesc) {
				InFlowSurfDesc inSurf = (InFlowSurfDesc)surf.getSurfDesc();
				if(inSurf.d_airFlow.d_rate instanceof AirFlow.TotalMassFlux) {
					AirFlow.TotalMassFlux flux = (AirFlow.TotalMassFlux)inSurf.d_airFlow.d_rate;
					// Only negative values are changed; zero and positive fluxes pass through
					// unchanged.
					if(flux.val.getValueNoUnit() < 0) {
						warnings.addWarning(new Warning(
									Intl.intl("Exhaust surfaces cannot specify a negative Total Mass Flux."), 
									String.format(Intl.intl("Set Total Mass Flux for Surface %s to 0."), surf.getName())));

						flux = fixPre94NegativeMassFlux(flux);
						AirFlow newFlow = new AirFlow(flux, inSurf.d_airFlow.d_profile);
						InFlowSurfDesc newFlowDesc = new InFlowSurfDesc(newFlow, inSurf.d_temperature);
						surf.setSurfDesc(newFlowDesc);
					}
				}
				// Reads the descriptor captured before the check above, not one that check may
				// have stored.
				if(inSurf.d_airFlow.d_rate instanceof AirFlow.ExSpecMassFlux && !inSurf.d_airFlow.d_rate.func.equals(TimeFunction.newDefault())) {
					warnings.addWarning(new Warning(
								Intl.intl("Ramp Up Time is invalid when specifying mass flux on a per species basis."), 
								String.format(Intl.intl("Ramp Up Time dropped from surface %s."), surf.getName())));

					AirFlow.ExSpecMassFlux flux = new AirFlow.ExSpecMassFlux(inSurf.d_airFlow.d_rate.tanVelU, inSurf.d_airFlow.d_rate.tanVelV, TimeFunction.newDefault(), inSurf.d_airFlow.d_rate.specInj);
					AirFlow newFlow = new AirFlow(flux, inSurf.d_airFlow.d_profile);
					InFlowSurfDesc newFlowDesc = new InFlowSurfDesc(newFlow, inSurf.d_temperature);
					surf.setSurfDesc(newFlowDesc);
				}
			}
			else if(surf.getSurfDesc() instanceof BlowerSurfDesc) {
				BlowerSurfDesc inSurf = (BlowerSurfDesc)surf.getSurfDesc();
				if(inSurf.d_airFlow.d_rate instanceof AirFlow.TotalMassFlux) {
					warnings.addWarning(new Warning(
								Intl.intl("Supply surfaces cannot specify Total Mass Flux."), 
								String.format(Intl.intl("Converted airflow profile for Surface %s to Volume Flux."), surf.getName())));
					AirFlow.TotalMassFlux flux = (AirFlow.TotalMassFlux)inSurf.d_airFlow.d_rate;
					AirFlow.VolumeFlux newFlux = new AirFlow.VolumeFlux(SIUS.newud(0, 24), 
							flux.tanVelU, flux.tanVelV, flux.func, flux.specInj);
					AirFlow newFlow = new AirFlow(newFlux, inSurf.d_airFlow.d_profile);
					BlowerSurfDesc newFlowDesc = new BlowerSurfDesc(inSurf.d_tempReg, newFlow, inSurf.d_partInj, inSurf.d_geometry);
					surf.setSurfDesc(newFlowDesc);
				}
				if(inSurf.d_airFlow.d_rate instanceof AirFlow.ExSpecMassFlux && !inSurf.d_airFlow.d_rate.func.equals(TimeFunction.newDefault())) {
					warnings.addWarning(new Warning(
								Intl.intl("Ramp Up Time is invalid when specifying mass flux on a per species basis."), 
								String.format(Intl.intl("Ramp Up Time dropped from surface %s."), surf.getName())));

					AirFlow.ExSpecMassFlux flux = new AirFlow.ExSpecMassFlux(inSurf.d_airFlow.d_rate.tanVelU, inSurf.d_airFlow.d_rate.tanVelV, TimeFunction.newDefault(), inSurf.d_airFlow.d_rate.specInj);
					AirFlow newFlow = new AirFlow(flux, inSurf.d_airFlow.d_profile);
					BlowerSurfDesc newFlowDesc = new BlowerSurfDesc(inSurf.d_tempReg, newFlow, inSurf.d_partInj, inSurf.d_geometry);
					surf.setSurfDesc(newFlowDesc);
				}
			}
			else if(surf.getSurfDesc() instanceof GeneralSurfDesc) {
				GeneralSurfDesc inSurf = (GeneralSurfDesc)surf.getSurfDesc();
				if(inSurf.d_airflow.d_rate instanceof AirFlow.TotalMassFlux) {
					AirFlow.TotalMassFlux flux = (AirFlow.TotalMassFlux)inSurf.d_airflow.d_rate;
					if(flux.val.getValueNoUnit() < 0) {
						warnings.addWarning(new Warning(
									Intl.intl("General surfaces cannot specify a negative Total Mass Flux."), 
									String.format(Intl.intl("Set Total Mass Flux for Surface %s to 0."), surf.getName())));

						flux = fixPre94NegativeMassFlux(flux);
						AirFlow newFlow = new AirFlow(flux, inSurf.d_airflow.d_profile);
						surf.setSurfDesc(new GeneralSurfDesc(inSurf.d_tempReg, inSurf.d_partInj, inSurf.d_specInj, inSurf.d_heatRelease, newFlow, inSurf.d_geometry));
					}
				}
				if(inSurf.d_airflow.d_rate instanceof AirFlow.ExSpecMassFlux && !inSurf.d_airflow.d_rate.func.equals(TimeFunction.newDefault())) {
					warnings.addWarning(new Warning(
								Intl.intl("Ramp Up Time is invalid when specifying mass flux on a per species basis."), 
								String.format(Intl.intl("Ramp Up Time dropped from surface %s."), surf.getName())));

					AirFlow.ExSpecMassFlux flux = new AirFlow.ExSpecMassFlux(inSurf.d_airflow.d_rate.tanVelU, inSurf.d_airflow.d_rate.tanVelV, TimeFunction.newDefault(), inSurf.d_airflow.d_rate.specInj);
					AirFlow newFlow = new AirFlow(flux, inSurf.d_airflow.d_profile);
					GeneralSurfDesc newFlowDesc = new GeneralSurfDesc(inSurf.d_tempReg, inSurf.d_partInj, inSurf.d_specInj, inSurf.d_heatRelease, newFlow, inSurf.d_geometry);
					surf.setSurfDesc(newFlowDesc);
				}
			}
		}
	}

	/**
	 * Keeps every field except the value, which becomes zero in SIUS unit 45.
	 */
	private static AirFlow.TotalMassFlux fixPre94NegativeMassFlux(AirFlow.TotalMassFlux flux) {
		return new AirFlow.TotalMassFlux(SIUS.newud(0, 45), flux.tanVelU, flux.tanVelV,
				flux.func, flux.specInj);
	}

	/** Keep only the first active reaction active. */
	public static void fixPre95MultipleReacs(Serialized msd, WarningReport warnings) {
		// The first active reaction in flatten order stays active and all others are deactivated;
		// with A, B and C active, B and C end up inactive. Zero or one active reaction leaves the
		// model and the report unchanged.
		List<Reaction> activeReac = new ArrayList<>();
		for(Reaction reac : msd.reactions.flatten()) {
			if(reac.isActive()) activeReac.add(reac);
		}

		if(activeReac.size() > 1) {
			Reaction usable = activeReac.iterator().next();

			String gen = Intl.intl("Multiple active reactions detected.");
			String adtl = String.format(Intl.intl("Reaction %s set as the only active reaction."), usable.getName());
			warnings.addWarning(new Warning(gen, adtl));

			// Deactivates every active reaction, then reactivates the one being kept.
			for(Reaction noUse : activeReac) noUse.setActive(false);
			usable.setActive(true);
		}
	}

	/** Bake transforms into the geometry where recommended */
	public static void bakePre99Transforms(Serialized msd, WarningReport warnings) {
		// Applies bakeIfRecommended to every object under obstructions and stores the returned
		// geometry, whether or not it changed.
		for(IPyroGeomSrc srcObj : msd.obstructions.flatten()) {
			srcObj.setGeom(srcObj.getGeom().bakeIfRecommended());
		}
	}

	/** Remove the given objects and any their strong links. */
	private static void removeObjs(PyroMod pyroMod, DepSnapshot deps, Collection<? extends IPyroObject> rem, WarningReport warnings) {
		// Removes objects in rounds. Each round marks the current objects as removed and examines
		// everything that depends on them. A strong dependent that is an IPyroObject, not yet
		// removed and deletable joins the next round; any other dependent has its reference to the
		// removed object replaced with null. Example: removing a slice queues a control that
		// strongly depends on it, while a weakly linked object only loses the reference. Rounds
		// stop when one queues nothing.
		Set<IPyroObject> removed = new LinkedIdentityHashSet();
		Set<IPyroObject> next = new LinkedIdentityHashSet(rem);

		while(!next.isEmpty()) {
			removed.addAll(next);

			Set<IPyroObject> next2 = new LinkedIdentityHashSet();
			for(IPyroObject removing : next) {
				for(Dependency dep : deps.getDependents(removing)) {
					// REQUIRED links are not expected among the dependents of objects removed
					// here.
					assert dep.link != DLink.REQUIRED;
					if(dep.link == DLink.STRONG 
							&& dep.source instanceof IPyroObject 
							&& !removed.contains(dep.source) 
							&& Util.canDelete(pyroMod, dep.source)) {
						next2.add((IPyroObject)dep.source);
					}
					else {
						// The dependency was voided previously or we choose not
						// to remove it
						dep.source.taskReplaceDep(removing, null).run();
					}
				}
			}
			next = next2;
		}

		// Now delete everything we've removed
		for(IPyroObject rm : removed) {
			IPyroObject parent = rm.getParent();
			if(parent instanceof Composite) {
				String cat = Util.getCatName(rm);
				String gen = String.format(Intl.intl("The %s, %s, is no longer valid."), cat, Util.getName(rm));
				String adtl = String.format(Intl.intl("Removed %s from the model."), cat);

				warnings.addWarning(new Warning(gen, adtl));

				((Composite)parent).remove(rm);
			}
		}
	}

	/**
	 * Registers old class names with their legacy replacements, and one name may appear under
	 * several versions. resolveClass takes the lowest version above the file's, so a file at 76
	 * gets the v76 Vent while a file at 77 or 78 gets the v78 Vent.
	 */
	private void initLegClasses() {
		addLegClass(50, "eltabex.domain.Variant", eltabex.legacy.v49.domain.Variant.class);
		addLegClass(50, "eltabex.domain.Variant$UnitDoubleVar", eltabex.legacy.v49.domain.Variant.UnitDoubleVar.class);
		addLegClass(50, "eltabex.domain.Variant$RampVar", eltabex.legacy.v49.domain.Variant.RampVar.class);

		addLegClass(77, "eltabex.domain.geom.Vent", eltabex.legacy.v76.domain.geom.Vent.class);
		addLegClass(77, "eltabex.domain.geom.Vent$VentGeom", eltabex.legacy.v76.domain.geom.Vent.VentGeom.class);
		addLegClass(77, "eltabex.domain.geom.FireSpread", FireSpread.class);

		addLegClass(79, "eltabex.domain.geom.Vent", eltabex.legacy.v78.domain.geom.Vent.class);
		addLegClass(79, "eltabex.domain.geom.Vent$VentGeom", eltabex.legacy.v78.domain.geom.Vent.VentGeom.class);
		addLegClass(79, "eltabex.domain.geom.FireSpread", eltabex.legacy.v78.domain.geom.FireSpread.class);

		addLegClass(87, "eltabex.geom.TexCoordGenerator", TexCoordGenerator.class);
		// Names ending in $1 and $2 map to the runtime classes of the two legacy default objects.
		addLegClass(87, "eltabex.geom.TexCoordGenerator$1", TexCoordGenerator.DEFAULT_PRIM.getClass());
		addLegClass(87, "eltabex.geom.TexCoordGenerator$2", TexCoordGenerator.DEFAULT_OBJ.getClass());

		addLegClass(97, "eltabex.domain.NameGenerator", eltabex.legacy.v96.domain.NameGenerator.class);
		addLegClass(97, "eltabex.domain.NamesDB", NamesDB.class);
	}

	/**
	 * Creates the per-version map on first use. Registering the same name twice under one version
	 * keeps the later class.
	 */
	private void addLegClass(int version, String clazz, Class repl) {
		Map<String,Class> lookup = d_classLookup.get(version);
		if(lookup == null) {
			lookup = new HashMap<>();
			d_classLookup.put(version, lookup);
		}
		lookup.put(clazz, repl);
	}

	/**
	 * Looks the class name up in every legacy table for versions strictly above the file's, in
	 * ascending order, and returns the first replacement found. A file at or above the highest key
	 * gets no replacement. Names without a replacement go to TeciIO, and to the default resolution
	 * only when TeciIO returns null.
	 */
	@Override
	protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		String clazz = desc.getName();

		for(Map<String,Class> lookup : d_classLookup.tailMap(d_version, false).values()) {
			Class repl = lookup.get(clazz);
			if(repl != null) {
				System.out.printf("Resolving %s -> %s%n", clazz, repl.getName());
				return repl;
			}
		}

		Class res = d_teciio.resolveClass(desc);
		if(res == null) res = super.resolveClass(desc);
		return res;
	}

	/**
	 * Affects only files older than 90. A DoubleOutPin owned by a Sprinkler becomes a
	 * link-quantity pin for the same sprinkler. A measurer whose first quantity is TIME becomes
	 * the shared Clock instance. The returned object replaces the read one for every later
	 * reference to it in the stream.
	 */
	@Override
	protected Object resolveObject(Object obj) {
		if(d_version < 90 && obj instanceof DoubleOutPin && ((DoubleOutPin)obj).getAttachedSource() instanceof Sprinkler) {
			// Replace legacy sprinkler output pins with link quantity pins
			return new Sprinkler.LinkQuantOutPin((Sprinkler)((DoubleOutPin)obj).getAttachedSource());
		}
		else if(d_version < 90 && obj instanceof IMeasurer && ((IMeasurer)obj).getQuantity(0).get() == Quantity.TIME) {
			// Old time measurers become the shared clock device
			return Clock.INSTANCE;
		}
		else {
			return obj;
		}
	}

	/**
	 * On the first call, builds the set of percent-per-length units, one for each registered unit
	 * compatible with metres, then answers by membership. Units registered after that first call
	 * are not in the set.
	 */
	private boolean isObscurationUnit(Unit<?> u) {
		if(d_obscurationUnits == null) {
			d_obscurationUnits = new HashSet<>();

			for(Unit nu : Unit.getInstances()) {
				if(nu.isCompatible(SI.METER)) {
					d_obscurationUnits.add(NonSI.PERCENT.divide(nu));
				}
			}
		}
		return d_obscurationUnits.contains(u);
	}

	/**
	 * Returns the first registered instance equal to obj, registering obj when none exists.
	 * Example: two equal colors passed with d_colorMap both come back as the first one.
	 */
	private <T> T getExisting(T obj, Map<T,T> existing) {
		if(!existing.containsKey(obj)) {
			existing.put(obj, obj);
			return obj;
		}
		else {
			return existing.get(obj);
		}
	}

	/**
	 * Pairs an output pin with an input pin under a dedicated type.
	 */
	private static class PinReplacement extends Pair<IOutPin,IInPin> {
		public PinReplacement(IOutPin oPin, IInPin iPin) {
			super(oPin, iPin);
		}
	}
}
