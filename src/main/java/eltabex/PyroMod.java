/*
 * Acts as the root of one model, holding every data container in a single Serialized object and
 * the runtime helpers that work on it: event dispatch, selection, undoable tasks, geometry
 * proximity and location, rasterization, and generated names. Each whole-model load (reset, legacy
 * conversion, EltaBex stream, FDS 6 parse) pauses updates, installs a new Serialized through
 * setSerialized, resumes, then fires EVT_MODEL_CHANGED and EVT_FILENAME_CHANGED. setSerialized
 * clears the selection and discards pending events, so that closing event is the one observers
 * get. Before observers are told, PyroEvents refreshes geometry proximity, removes deleted objects
 * from the selection and updates rasterizations. With emitEvents off, NilEvents turns all
 * notification into no-ops.
 */
package eltabex;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import eltabex.domain.APyroObject;
import eltabex.domain.Composite;
import eltabex.domain.ExSpecList;
import eltabex.domain.FDSClusterOptions;
import eltabex.domain.FDSRun;
import eltabex.domain.FloorManager;
import eltabex.domain.GeomLocator;
import eltabex.domain.GeomProximity;
import eltabex.domain.GridList;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.ResultsArchive;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.evac.CorrList;
import eltabex.domain.evac.DoorList;
import eltabex.domain.evac.EntrList;
import eltabex.domain.evac.EvacList;
import eltabex.domain.evac.EvhoList;
import eltabex.domain.evac.EvssList;
import eltabex.domain.evac.ExitList;
import eltabex.domain.evac.PersList;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.view.ViewMgr;
import eltabex.domain.zones.ZoneMgr;
import eltabex.event.NonModifyingEvent;
import eltabex.io.BimImporter;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.io.fds.FDS;
import eltabex.io.eltabexV4V5.Convert;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.scene3d.geom.PropsUtil;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Task;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

/**
 * The Domain associated with the EltaBex application.
 */

public class PyroMod extends Mediator implements
		Serializable, IPyroObject
{
	static final long serialVersionUID = 1L;
	
	/** generic model changed event */
	public static final Object EVT_CHANGED = new Object();
	
	/**
	 * Created as a NonModifyingEvent, like EVT_FILENAME_CHANGED, EVT_PREFS_CHANGED and
	 * EVT_UNITSYSTEM_CHANGED. Most other keys are fresh Object instances, and EVT_PARENT_CHANGED
	 * is a string.
	 */
	public static final Object EVT_SEL = new NonModifyingEvent();

	public static final Object EVT_CHILDREN_CHANGED = new Object();

	public static final Object EVT_PARENT_CHANGED = "PARENT_CHANGED";

	public static final Object EVT_ENABLED_CHANGED = new Object();

	public static final Object EVT_VISIBILITY_CHANGED = new Object();

	public static final Object EVT_FORCEWRITE_CHANGED = new Object();

	public static final Object EVT_CHILDREN_ADDED = new Object();
	
	public static final Object EVT_CHILDREN_REMOVED = new Object();
	
	public static final Object EVT_FILENAME_CHANGED = new NonModifyingEvent();
	
	/**
	 * Fired by setLastFDSRun, but only when the new run differs from the stored one.
	 */
	public static final Object EVT_FDS_RUN_CHANGED = new Object();
	
	/**
	 * Fired by setClusterOptions on every call, even when the same options are set again.
	 */
	public static final Object EVT_FDS_CLUSTER_OPTIONS_CHANGED = new Object();

	/**
	 * Fired together with EVT_FILENAME_CHANGED after resetModel, openModel, readFDS6File and the
	 * 2012-format fromLegacy. updateGeom also checks for it among pending events.
	 */
	public static final Object EVT_MODEL_CHANGED = new Object();
	
	public static final Object EVT_PREFS_CHANGED = new NonModifyingEvent();
	
	public static final Object EVT_UNITSYSTEM_CHANGED = new NonModifyingEvent();

	/**
	 * Fired through changedEvt each time setUnprocessedRecords stores a string.
	 */
	public static final Object EVT_UNPROC_RECS_CHANGED = new Object();
	
	public static final Object EVT_APPEARANCE = new Object();
	
	/**
	 * Fired by both run and undo of the task built in taskSetFdsEvacEnabled.
	 */
	public static final Object EVT_FDS_EVAC_CHANGED = new Object();
	
	/**
	 * Fired by setRastProps only when the new options are not equals to the stored ones.
	 */
	public static final Object EVT_RAST_PROPS = new Object();
	
	public static final Object EVT_NAME_CHANGED = new Object();
	
	// ---------------------------------------------------------------------------
	
	private Serialized ser;
	
	/**
	 * The helpers marked transient are runtime state, rebuilt by the constructor. saveModel writes
	 * only ser, so none of them reach a saved file.
	 */
	private final transient PyroTaskManager d_taskMan;
	
	private transient EltaBexSelectionModel d_selModel;
	private final transient FDSRasterization d_rasterizations = new FDSRasterization(this);
	/**
	 * When false, updateGeom returns at once. readFDS6File turns this off on its temporary parse
	 * model.
	 */
	private boolean d_autoProxUpdate = true;
	private final transient GeomProximity d_geomProx;
	private final transient GeomLocator d_geomLocator;
	
	/**
	 * Rebuilt from ser.generateNamesDB() inside setSerialized, so the name generators always match
	 * the current data. The getNames methods are only usable after the first setSerialized call.
	 */
	private PyroNamesDB d_names;
	
	public PyroMod() {
		// Events are on and no default items are created.
		this(false);
	}

	/** @param useDefaults create default-initialized model */
	public PyroMod(boolean useDefaults) {
		this(null, useDefaults, true);
	}

	/** @param ser user-provided serialized object */
	public PyroMod(Serialized ser) {
		// The given data is installed as is, with events enabled.
		this(ser, false, true);
	}
	
	/** @param useDefaults create default-initialized model */
	public PyroMod(Serialized ser, boolean useDefaults, boolean emitEvents)
	{
		// With emitEvents false, NilEvents makes every notify call return false and ignores
		// observer registration, so nothing is ever announced.
		if (emitEvents)
			setEvents(new PyroEvents());
		else
			setEvents(new NilEvents());
		// The selection model must exist before setSerialized runs below, because setSerialized
		// calls d_selModel.clearSelection().
		d_selModel = new EltaBexSelectionModel(this);
		d_taskMan = new PyroTaskManager(this);
		
		this.d_geomLocator = new GeomLocator();
		this.d_geomProx = new GeomProximity(this);
		
		// When no data is given, a fresh Serialized is built from useDefaults. When data is
		// supplied, useDefaults is not used.
		if (ser == null)
			setSerialized(new Serialized(useDefaults));
		else 
			setSerialized(ser);
		// we must link the Serialized object to us .. though we don't
		// serialize this as a field. at the moment this is done
		// in setSerialized
		this.ser.setDomain(this);
	}

	/** 
	 * Retrieve all direct children of PyroMod. Does NOT include children of children,
	 * etc.
	 */
	public Collection<? extends IPyroObject> getMembers() {
		// Includes the evacuation containers only while ser.enableFdsEvac is true.
		return getMembers(ser, getFdsEvacEnabled());
	}
	
	public static Collection<? extends IPyroObject> getMembers(Serialized ser,
			boolean fdsEvac)
	{
		// Builds a new list on each call: 26 fixed containers, plus the 8 evacuation composites
		// when fdsEvac is set, for 34 in all. Callers can change the list without touching ser.
		List<IPyroObject> l = new ArrayList<>();
		l.addAll(Arrays.asList(
				new APyroObject[] {ser.boundaryOutput, ser.controls, ser.devices, 
				ser.exSpecs, ser.floors, ser.grids, ser.heatLinkModels, 
				ser.hvacSystem, ser.isosurfaces, ser.matmgr, 
				ser.msrStats, ser.obstructions, 
				ser.particles, ser.plot3d, ser.profs, ser.reactions, 
				ser.simParams, ser.slices, ser.smokeLinkModels, 
				ser.sprayModels, ser.sprkLinkModels, ser.surfmgr, 
				ser.appearances, ser.zones, ser.bridges, ser.views}));
		// because we use addAll() - cannot use variadic methods and have
		// generic params inferred...
		if (fdsEvac)
			l.addAll(Arrays.asList(
					new Composite[] {ser.corrs, ser.doors, ser.entrs, ser.evacs, 
					ser.evhos, ser.evsss, ser.exits, ser.perss}));
		return l;
	}

	public Collection<? extends IPyroObject> getSelectableMembers() {
		// Delegates to the static form using the current data.
		return getSelectableMembers(ser);
	}
	
	public static Collection<? extends IPyroObject> getSelectableMembers(Serialized ser) {
		// linked set keeps insertion order
		Collection<IPyroObject> rv = new LinkedHashSet<>(); 
			// Adds 12 containers in this order, each followed by its deep members. Other
			// containers, such as the evacuation lists and particles, are not included. Because
			// the set is a LinkedHashSet, an object reached twice keeps its first position and
			// appears once.
			rv.add(ser.views);
			rv.addAll(ser.views.getDeepMembers());
			rv.add(ser.grids);
			rv.addAll(ser.grids.getDeepMembers());
			rv.add(ser.zones);
			rv.addAll(ser.zones.getDeepMembers());
			rv.add(ser.reactions);
			rv.addAll(ser.reactions.getDeepMembers());
			rv.add(ser.matmgr);
			rv.addAll(ser.matmgr.getDeepMembers());
			rv.add(ser.surfmgr);
			rv.addAll(ser.surfmgr.getDeepMembers());
			rv.add(ser.devices);
			rv.addAll(ser.devices.getDeepMembers());
			rv.add(ser.controls);
			rv.addAll(ser.controls.getDeepMembers());
			rv.add(ser.msrStats);
			rv.addAll(ser.msrStats.getDeepMembers());
			rv.add(ser.slices);
			rv.addAll(ser.slices.getDeepMembers());
			rv.add(ser.hvacSystem);
			rv.addAll(ser.hvacSystem.getDeepMembers());
			rv.add(ser.obstructions);
			rv.addAll(ser.obstructions.getDeepMembers());
			return rv;
	}
	
	public void initializeDatabases(File dataDir)
	{
		// The directory is set before scan, so the scan runs against the given dataDir.
		ser.appearances.setDBDir(dataDir);
		ser.appearances.scan();
		// no event is sent here
	}
	
	public Set<Material> getInUseAppearances() {
		// Appearances of all surfaces are collected first, then materials referenced by generic
		// geometry in the obstruction tree. A surface with no appearance adds nothing.
		Set<Material> rv = new LinkedIdentityHashSet<>();
		for (Surface s: getSurfaceMgr().flatten()) {
			Material a = s.getAppearance();
			if (a != null) rv.add(a);
		}
		Set<Object> apps;
		for (GenericGeomSrc src: getObstructions().flatten(GenericGeomSrc.class)) {
			// Each source gets a fresh set. PropsUtil may put any kind of referenced object in it,
			// and theUtil.filter keeps only the Material ones.
			apps = new LinkedIdentityHashSet<>();
			PropsUtil.getReferencedMaterials(src.getGeom(), src.getDisplayProps(), apps);
			rv.addAll(theUtil.filter(apps, Material.class));
		}
		return rv;
	}
	
	/** allow us to enable / disable geom proximity traversal */
	public void setAutoProxUpdate(boolean on) {
		d_autoProxUpdate = on;
	}
	
	public GeomLocator getGeomLocator() { return d_geomLocator; }
	
	public GeomProximity getGeomProx() { return d_geomProx; }
	
	public void updateGeomSearchesEnabled(boolean on) {
		// Enabling adds all geometry from getAllGeom and runs one proximity update with updates
		// paused. Disabling only flips the flag and removes nothing here.
		d_geomProx.setEnabled(on);
		if (on) {
			// populate
			Collection<? extends IPyroGeomSrc> geoms = getAllGeom();
			for (IPyroGeomSrc g: geoms)
				d_geomProx.add(g);
			pauseUpdates(false);
			d_geomProx.update();
			resumeUpdates();		
		}
	}
	
	/**
	 * Update the geometry proximity data, if automatic updating is on.
	 */
	public void updateGeom() {
		// Only while auto-update is on. readFDS6File turns it off for its temporary model so
		// parsing does not drive proximity passes.
		if (!d_autoProxUpdate) return;
		// Looks for EVT_MODEL_CHANGED among the pending PyroMod-channel events. Only in that case
		// is the proximity pass wrapped in pause and resume.
		boolean modelChanged = getEvents().getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED);
		if (modelChanged) pauseUpdates(false);
		d_geomProx.update(); // pull in all new geom
		if (modelChanged) resumeUpdates();
	}
	
	public FDSRasterization getRasterizations() { return d_rasterizations; }
	
	public PyroTaskManager getTaskManager() { return d_taskMan; }
	
	public EltaBexSelectionModel getSelectionModel() { return d_selModel; }

	/**
	 * Clears the model of all data.
	 * @param init initialize any data containers
	 * wrt. default items e.g. Reactions: default fuel
	 */
	public void resetModel(boolean init) {
		// Pausing lets the selection clear and the data swap happen as one step. setSerialized
		// discards pending events, so the explicit changed call after resume is what tells
		// observers about the new model.
		pauseUpdates(false);
		d_selModel.clearSelection();
		setSerialized(new Serialized(init));
		resumeUpdates();
		getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);
	}
	
	public RasterizationOptions getRastOptions() { return ser.rastProps; }
	public void setRastProps(RasterizationOptions rastProps) { 
		// An equal value returns early, so no EVT_RAST_PROPS is fired and the stored instance is
		// kept.
		if (ser.rastProps.equals(rastProps)) return;
		ser.rastProps = rastProps;
		getEvents().changed(this, EVT_RAST_PROPS);
	}
		
	public ModelComposite getObstructions() { return ser.obstructions; }
	
	public SimParams getSimParams() {
		return ser.simParams;
	}
	
	public MaterialManager getMaterialMgr() { 
		return ser.matmgr;
	}
	
	public SurfaceManager getSurfaceMgr() { 
		return ser.surfmgr;
	}

	public ReactionList getReactions() { return ser.reactions; }
	
	public String getUnprocessedRecords() { return ser.unprocessedRecords; }
	public void setUnprocessedRecords(String recs) {
		// Stores the text and fires EVT_UNPROC_RECS_CHANGED on every call, even when the text is
		// unchanged.
		ser.unprocessedRecords = recs;
		changedEvt(EVT_UNPROC_RECS_CHANGED);
	}

	/** support reading last EltaBex release data files directly into 
	 * this model
	 */
	public boolean fromLegacy(File importedFile, 
			eltabex.legacy_2006_2.PyroMod importFrom, WarningReport<Warning> warnings)
	{
		// Converts in two steps. The 2006-format data goes into a 2012-format Serialized, is
		// wrapped in a 2012-format PyroMod, and is then passed to the other overload for
		// conversion to the current Serialized. Warnings from both steps collect in the same
		// report.
		eltabex.legacy_2006_2.Serialized legacySer = importFrom.ser;
		pauseUpdates(false);
		resetModel(false);
		eltabex.legacy_2012_1.domain.Serialized converted = new Convert(importedFile, warnings)
			.fromLegacy(new eltabex.legacy_2012_1.domain.Serialized(false), legacySer);
		resumeUpdates();
		return fromLegacy(importedFile,
				new eltabex.legacy_2012_1.PyroMod(converted), warnings);
	}
	
	public boolean fromLegacy(File importedFile, eltabex.legacy_2012_1.PyroMod importFrom, 
			WarningReport<Warning> warnings)
	{
		// The model is reset first, so getAppearances() passed to the converter is the appearance
		// DB of the reset model. setSerialized then keeps that DB object and loads the converted
		// content into it.
		eltabex.legacy_2012_1.domain.Serialized legacySer = importFrom.ser;
		pauseUpdates(false); // no events !!!
			resetModel(false);
			setSerialized(new eltabex.io.eltabexV5V6.Convert(importedFile, warnings)
				.fromLegacy(new Serialized(false), legacySer, getAppearances()));
		resumeUpdates();
		// Fired after resume, because setSerialized has discarded any pending events.
		getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);
		// Returns true whenever conversion completes. Conversion failures arrive as exceptions
		// rather than as false.
		return true;
	}
	
	private static void showWarnings(WarningReport<Warning> warnings, boolean runningSnw) {
		// An empty report shows nothing. Otherwise the warnings appear in a modal dialog on the
		// main frame, or are printed to standard output when runningSnw is set.
		if (!warnings.isEmpty()) {
			if (!runningSnw) {
				WarningDlg warDlg = new WarningDlg(
						Application.getApp().getMainFrame(),
						Intl.intl("PSM Warnings"),
						Intl.intl("There were some problems reading the EltaBex file." +
								"  The following table lists the problems and how they were resolved."),
						warnings);
				warDlg.doModal();
			} else {
				System.out.println("Warnings:\n" + warnings.prepareReport());
			}
		}
	}
	
	/**
	 * Load a model from a EltaBex file.
	 * @param in the stream to read the model from
	 */
	public void openModel(EltaBexObjectInputStream in, boolean runningSnw) 
		throws IOException, ClassNotFoundException, Exception
	{
		// The finally block resumes updates even when reading fails. The model-changed event is
		// fired only on success, because it comes after the try.
		pauseUpdates(false);
		try {
			setSerialized(in.readModel());
			// Warnings collected by the stream are shown after the new data is installed but
			// before updates resume.
			showWarnings(in.getWarnings(), runningSnw);
		} catch (Exception e) {
			throw e;
		} finally {
			resumeUpdates();
		}
		getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);
	}
	
	/** 
	 * Write out a model to an ObjectOutputStream
	 */
	public void saveModel(ObjectOutputStream o) throws IOException
	{
		// Only the Serialized root is written. Selection, tasks, proximity, rasterization and the
		// names DB are rebuilt on load.
		o.writeObject(ser);
	}
	
	/** @param	filePath		Filename to read from
	 *  @return	true/false		Success/Failure of operation
	 */
	public boolean readBIMFile(String filePath)
	{
		boolean success = true;
		// This loader fires no model-changed event. Any Throwable from the importer is printed and
		// turned into a false return, and updates resume in both cases.
		pauseUpdates();
		try {
			BimImporter.open(ser, filePath);
		} catch (Throwable e) {
			e.printStackTrace();
			success = false;
		}
		resumeUpdates();
		return success;
	}
	
	/**
	 * Load a model from a FDS 6 file.
	 * @param pathFile The name of the file to read from
	 */
	public boolean readFDS6File(String pathFile, boolean runningSnw) 
		throws Exception 
	{
		pauseUpdates(false);
		try {
			// Parsing happens in a separate PyroMod with proximity auto-update off. If the parse
			// throws, this model's data stays as it was.
			PyroMod mod = new PyroMod();
			mod.setAutoProxUpdate(false);
			FDS.newParser(6).parseFile(pathFile, mod).warningReport.showWarnings(runningSnw);
			// Defaults are filled into the parsed data before it is installed. Floor defaults are
			// added afterwards on the installed data, through this model's floor manager.
			mod.ser.initDefaults();
			setSerialized(mod.ser);
			this.getFloorManager().addDefaults();
			mod = null;
			resumeUpdates();
			getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);
			return true;
		} catch (Exception e) {
			// On failure, updates resume here before the exception is rethrown, matching the
			// resume on the success path.
			resumeUpdates();
			throw e;
		}
	}
	
	public PyroNamesDB getNames() { return d_names; }
	/**
	 * Both overloads delegate to the names DB built by the last setSerialized.
	 */
	public NameGenerator getNames(Object pobj) { return d_names.getNames(pobj); } 
	public NameGenerator getNames(Class<? extends IPyroObject> c) {
		return d_names.getNames(c);
	}
	
	/**
	 * Install the serialized data of the given model into this one.
	 * @param mod
	 */
	public void setSerialized(PyroMod mod) {
		// Updates are paused around the handover. The finally block resumes them even if
		// installing the other model's data fails.
		pauseUpdates();
		try {
			// The incoming Serialized is detached from its old model before it is linked to this
			// one.
			mod.ser.setDomain(null);
			setSerialized(mod.ser);
		} finally {
			resumeUpdates();
		}
	}
	
	/**
	 * Create a new model array (containers etc.)
	 * @param nv The model to restore.
	 */
	public void setSerialized(Serialized nv){
		// newAppr keeps the incoming appearance DB so its content can be copied after the swap. On
		// the first call, from the constructor, ser is null and the incoming DB is used directly.
		MaterialDB oldAppr = null;
		MaterialDB newAppr = nv.appearances;
		if (ser != null) {
			ser.setDomain(null);
			// move over the old appearancedb; otherwise the updated cache 
			// will be replaced with the originally read-from-disk version
			oldAppr = ser.appearances; 
		}
		ser = nv;
			// The names DB is generated from the new data before the appearance DB is swapped
			// back.
			d_names = ser.generateNamesDB();
		if (oldAppr != null) ser.appearances = oldAppr;
		// link serialized to us 
		ser.setDomain(this);
		// When an old DB existed, it stays in place and loadFrom copies the incoming DB's content
		// into it.
		if (oldAppr != null) oldAppr.loadFrom(newAppr);
			// the only reason we kept the old appearance DB was to sync
			// it with the material list above via loadFrom()
		d_selModel.clearSelection();
		// Discards pending events. Callers that replace the whole model fire EVT_MODEL_CHANGED
		// themselves afterwards.
		getEvents().resetEvents();
	}												   
	
	public GridList getGridManager() { return ser.grids; }
	public ZoneMgr getZoneMgr() { return ser.zones; }
	public BridgeList getBridges() { return ser.bridges; }
	public FloorManager getFloorManager() { return ser.floors; }

	public void setPL3DRecord(Plot3d toSet) { 
		// The replacement is announced with the new object as its own channel, not through
		// PyroMod.
		ser.plot3d = toSet;
		getEvents().changed(ser.plot3d);
	}
	
	public void setSimParams(SimParams toSet) {
		// As with setPL3DRecord, the new object is the event channel.
		ser.simParams = toSet;
		getEvents().changed(ser.simParams);
	}
	
	public SmokeLinkModelMgr getSmokeLinkModels() { return ser.smokeLinkModels; }
	public HeatLinkModelMgr getHeatLinkModels() {	return ser.heatLinkModels; }
	public SprinklerLinkModelMgr getSprinklerLinkModels() {	return ser.sprkLinkModels; }
	public SprayModelMgr getSprayModels() {	return ser.sprayModels; }
	public DeviceManager getDevices() {	return ser.devices; }
	public ControlMgr getControls() { return ser.controls; }	
	public Boundaries getBoundaryOutput() { return ser.boundaryOutput; }
	
	public void setBoundaries(Boundaries out) {
		ser.boundaryOutput = out;
		getEvents().changed(ser.boundaryOutput);
	}
	
	public IsosurfaceMgr getIsofList() { return ser.isosurfaces; }
	public SliceList getSlcfList() { return ser.slices; }
	public ParticleList getPartList() { return ser.particles; }
	public ExSpecList getExSpecList() { return ser.exSpecs; }
	public HvacList getHvacList() { return ser.hvacSystem; }
	
	public boolean getFdsEvacEnabled() { return ser.enableFdsEvac; }
	/**
	 * Run writes enabled and undo writes its negation. For example, setEvacEnabled(true) sets the
	 * flag true when run and false when undone, firing EVT_FDS_EVAC_CHANGED each time.
	 */
	private Task taskSetFdsEvacEnabled(final boolean enabled) {
		return new AUndoableTask()
		{
			public void undo() { set(!enabled); }
			public void run() { set(enabled); }
			private void set(boolean eval) {
				ser.enableFdsEvac = eval;
				getEvents().changed(PyroMod.this, EVT_FDS_EVAC_CHANGED);
			}
		};
	}
	public void setEvacEnabled(boolean enabled) {
		Task t = taskSetFdsEvacEnabled(enabled);
		String msg = enabled ? Intl.intl("Enable FDS+EVAC") : Intl.intl("Disable FDS+Evac");
		// Goes through the task manager with a localized label, so the change is undoable.
		getTaskManager().exec(t, msg);
	}
	public EvacList getEvacList() { return ser.evacs; }
	public EntrList getEntrList() { return ser.entrs; }
	public EvhoList getEvhoList() { return ser.evhos; }
	public CorrList getCorrList() { return ser.corrs; }
	public EvssList getEvssList() { return ser.evsss; }
	public ExitList getExitList() { return ser.exits; }
	public PersList getPersList() { return ser.perss; }
	public DoorList getDoorList() { return ser.doors; }
	public Plot3d getPlot3d() {	return ser.plot3d;	}
	public ProfList getProfList() {	return ser.profs;	}
	public StatisticMgr getMsrStatMgr() { return ser.msrStats; }
	public ViewMgr getViews() { return ser.views; }
		
	public MaterialDB getAppearances() { return ser.appearances; }
	/**
	 * Looks up the predefined INERT surface in the surface manager.
	 */
	public Surface getDefaultSurface() { return getSurfaceMgr().get(PredefSurf.INERT); }
	public ResultsArchive getResultsArchive() { return ser.resultsArchive; }
	
	public Collection<? extends IPyroGeomSrc> getAllGeom() {
		// Flattens the current members, including the evacuation containers when they are enabled,
		// and keeps only objects of type IPyroGeomSrc.
		return Hierarchy.flatten(getMembers(), IPyroGeomSrc.class);
	}
	
	/**
	 * Compute dependencies for this document in the current state.
	 */
	public DepSnapshot getDependencies(Collection<? extends IPyroObject> ignores){
		// The ignored objects are given to the snapshot. collectDeps then starts the walk from
		// this model and its Serialized root.
		DepSnapshot ss = new DepSnapshot(ignores);
		collectDeps(ss);
		return ss;
	}
	
	public DepSnapshot getDependencies(IPyroObject... ignores) {
		// Varargs form that wraps the arguments as a list.
		return getDependencies(Arrays.asList(ignores));
	}

	private void collectDeps(DepSnapshot ss) {
		ss.start(this, ser);
	}
	
	/**
	 * The lock follows ser. After setSerialized installs new data, callers get a different lock
	 * object.
	 */
	public Object getLockObj() {
		// the serial root is used as the lock
		return ser;
	}
	
	public void setLastFDSRun(FDSRun toSet) {
		// Assigns and fires only when theUtil.equal reports a difference.
		if (!theUtil.equal(toSet, ser.lastFDSRun)) {
			ser.lastFDSRun = toSet;
			getEvents().changed(this, EVT_FDS_RUN_CHANGED);
		}
	}
	
	public FDSRun getLastFDSRun() { return ser.lastFDSRun; }
	
	public FDSClusterOptions getClusterOptions() { return ser.clusterOptions; }
	
	public void setClusterOptions(FDSClusterOptions toSet) {
		ser.clusterOptions = toSet;
		getEvents().changed(this, EVT_FDS_CLUSTER_OPTIONS_CHANGED);
	}
	
	public void setWriteProtected(boolean doIt, 
			byte[] passwordHash) {
		// The assert is checked only when assertions are enabled. Without it, a null hash is
		// stored.
		assert passwordHash != null;
		// Both values live in ser, so they are written with the model by saveModel.
		ser.d_protect = doIt;
		ser.d_protectPassHash = passwordHash;
	}
	
	public boolean isWriteProtected() { return ser.d_protect; }
	public byte[] getWriteProtectedPassHash() { return ser.d_protectPassHash; }
	
	// --------------------------------------------------------------------------------
	// PyroObjects interface
	// --------------------------------------------------------------------------------
	
	public PyroMod getDomain() { return this; }
	
	public boolean changedEvt(Object... os) {
		// Uses this model as the channel and the given objects as the rest, returning what the
		// event system reports.
		return getEvents().changed(this, os);
	}
	
	/**
	 * PyroMod is always enabled, and setEnabled ignores its argument.
	 */
	public boolean isEnabled() { return true; }
	
	public void setEnabled(boolean e) { }
	
	/**
	 * Both setDomain forms do nothing, because this model is its own domain and has no parent.
	 */
	public void setDomain(PyroMod ignored) { }
		
	public void setDomain(PyroMod owner, IPyroObject parent) { }

	public IPyroObject getParent() { return null;	}
	
	/**
	 * With assertions enabled this throws AssertionError. Otherwise it returns null.
	 */
	public Object clone() { assert false; return null; }
	
	/** we are always self */
	public boolean isEquiv(Object o) { return this == o; }
	
	/**
	 * Overrides every listed Events method with a no-op. Queries return false or an empty set, and
	 * resume reports that nothing would fire.
	 */
	private static class NilEvents extends Events {
		public void addObserver(IEventObserver o) { }
		public void removeObserver(IEventObserver o) { }
		public void clearObservers() { }
		public void resetEvents() {}
		public Set<EventChannel> getAffectedChannels(Class observingClass,
				Class... optExceptions) { return Collections.emptySet();	}
		public void pause() { }
		public void pause(boolean unsuspend) { }
		public boolean resume() { return false; }
		public boolean willFireOnResume() { return false; }
		public Collection<EventChannel> getChannels() { return Collections.emptySet(); }
		public boolean added(Object member) { return false; }
		public boolean added(Object... members) { return false;	}
		public boolean added(Collection<?> members) { return false;	}
		public boolean removed(Object member) {	return false; }
		public boolean removed(Object... members) { return false; }
		public boolean removed(Collection<?> members) {	return false; }
		public boolean changed(Object channel, Object... rest) { return false; }
		public boolean changed(Collection<?> channels, Object... rest) { return false; }
	}
	
	private class PyroEvents extends Events {
		/**
		 * Order matters: proximity is updated first, then removed objects are dropped from the
		 * selection, then rasterizations are updated, and only then are observers notified.
		 * Observers therefore see current geometry and selection.
		 */
		protected void fireNotification() { 
			updateGeom();
			// Updates are paused so the per-channel deselect calls are handled as a batch.
			pauseUpdates(false);
			{
				// drop removed objects from the selection
				for (EventChannel ec: getChannels()) 
					d_selModel.deselectAll(ec.getRemovedObjs());
			}
			resumeUpdates();
			getRasterizations().update(this);
			super.fireNotification();	
		}
	}
	
	/**
	 * Pairs a paste command with extra data. command is one of the four codes 0 to 3 declared
	 * here, and param carries whatever that command needs.
	 */
	public static class PasteOption {
		public static final int PASTE_ADD_INCOMING 			= 0;
		public static final int PASTE_REPLACE_EXISTING 		= 1;
		public static final int PASTE_KEEP_EXISTING 			= 2;
		public static final int PASTE_MAKE_INCOMING_UNIQUE 	= 3;
		public final int command;
		public final Object param; // extra data
		public PasteOption(int cmd, Object param) {
			this.command = cmd;
			this.param = param;
		}
	}
}
