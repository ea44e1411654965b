package eltabex.legacy_2012_1;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.FDSClusterOptions;
import eltabex.domain.FDSRun;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.legacy_2012_1.domain.APyroObject;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.ExSpecList;
import eltabex.legacy_2012_1.domain.FloorManager;
import eltabex.legacy_2012_1.domain.GeomLocator;
import eltabex.legacy_2012_1.domain.GeomProximity;
import eltabex.legacy_2012_1.domain.GridList;
import eltabex.legacy_2012_1.domain.Hierarchy;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.ResultsArchive;
import eltabex.legacy_2012_1.domain.Serialized;
import eltabex.legacy_2012_1.domain.SimParams;
import eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager;
import eltabex.legacy_2012_1.domain.boundcond.surf.PredefSurf;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager;
import eltabex.legacy_2012_1.domain.controls.ControlMgr;
import eltabex.legacy_2012_1.domain.dependencies.DepSnapshot;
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
import eltabex.legacy_2012_1.domain.geom.Obstruction;
import eltabex.legacy_2012_1.domain.hvac.HvacList;
import eltabex.legacy_2012_1.domain.output.Boundaries;
import eltabex.legacy_2012_1.domain.output.IsosurfaceMgr;
import eltabex.legacy_2012_1.domain.output.Plot3d;
import eltabex.legacy_2012_1.domain.output.ProfList;
import eltabex.legacy_2012_1.domain.output.SliceList;
import eltabex.legacy_2012_1.domain.output.StatisticMgr;
import eltabex.legacy_2012_1.domain.particle.ParticleList;
import eltabex.legacy_2012_1.domain.rasterization.FDSRasterization;
import eltabex.legacy_2012_1.domain.reaction.ReactionList;
import eltabex.legacy_2012_1.domain.texture.TextureDB;
import eltabex.legacy_2012_1.domain.zones.LeakMgr;
import eltabex.legacy_2012_1.domain.zones.ZoneMgr;
import eltabex.legacy_2012_1.io.BimImporter;
import eltabex.legacy_2012_1.io.EltaBexObjectInputStream;
import eltabex.legacy_2012_1.io.fds.v5.parsers.FDS5Parser;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.Mediator;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * The Data Model!
 */
public class PyroMod extends Mediator implements Serializable, IPyroObject {

	static final long serialVersionUID = 1L;

	public static final Object EVT_CHANGED = new Object();

	public static final Object EVT_SEL = new Object();

	public static final Object EVT_CHILDREN_CHANGED = new Object();

	public static final Object EVT_PARENT_CHANGED = "PARENT_CHANGED";

	public static final Object EVT_ENABLED_CHANGED = new Object();

	public static final Object EVT_VISIBILITY_CHANGED = new Object();

	public static final Object EVT_CHILDREN_ADDED = new Object();

	public static final Object EVT_CHILDREN_REMOVED = new Object();

	public static final Object EVT_FILENAME_CHANGED = new Object();

	public static final Object EVT_FDS_RUN_CHANGED = new Object();

	public static final Object EVT_FDS_CLUSTER_OPTIONS_CHANGED = new Object();

	public static final Object EVT_MODEL_CHANGED = new Object();

	public static final Object EVT_PREFS_CHANGED = new Object();
	
	public static final Object EVT_UNITSYSTEM_CHANGED = new Object();

	public static final Object EVT_UNPROC_RECS_CHANGED = new Object();

	public static final Object EVT_APPEARANCE = new Object();

	public static final Object EVT_FDS_EVAC_CHANGED = new Object();
	
	public static final Object EVT_RAST_PROPS = new Object();

	/**
	 * All persisted model state lives in this object; the transient helpers are rebuilt by the
	 * constructor.
	 */
	public Serialized ser;

	/*
	 * Transients
	 */
	private final transient PyroTaskManager d_taskMan;

	/**
	 * A selection model to help the UI
	 */
	private transient EltaBexSelectionModel d_selModel;

	/**
	 * Rasterizations (occur after update)
	 */
	private final transient FDSRasterization d_rasterizations = new FDSRasterization(this);

	/**
	 * See {@link #setAutoProxUpdate(boolean)}
	 */
	private boolean d_autoProxUpdate = true;

	/**
	 * Object that will handle geometry searches
	 * for the active model
	 */
	private final transient GeomProximity d_geomProx;

	/**
	 * Surface patch locator -
	 * handles searches over surface patches
	 */
	private final transient GeomLocator d_geomLocator;

	/**
	 * Texture database manager;
	 * effectively, handles monitoring of disk-based texture
	 * database entries
	 */
	private transient TextureDBMgr d_texdbMgr;

	public PyroMod() {
		this(false);
	}

	public PyroMod(boolean makeDefaults) {
		this(null, makeDefaults, true);
	}

	public PyroMod(Serialized ser) {

		this(ser, false, true);
	}

	public PyroMod(Serialized ser, boolean makeDefaults, boolean enableEvents) {

		// With enableEvents false, NilEvents drops every notification and observer, so nothing on
		// this model fires events at all.
		if (enableEvents) {
			setEvents(new PyroEvents());
		} else {
			setEvents(new NilEvents());
		}
		// These transients must exist before setSerialized below, which calls into the texture
		// manager and the selection model.
		d_selModel = new EltaBexSelectionModel(this);
		d_taskMan = new PyroTaskManager(this);
		d_geomLocator = new GeomLocator();
		d_geomProx = new GeomProximity(this);
		d_texdbMgr = new TextureDBMgr();

		// A null Serialized is replaced by a fresh one, populated with defaults only when
		// makeDefaults is true.
		if (ser == null) {
			ser = new Serialized(makeDefaults);
		}

		setSerialized(ser);

		this.ser.setDomain(this);
	}

	private static Point3d p3d(double x, double y, double z) {
		return new Point3d(x, y, z);
	}

	private static Point3d p3d(double x, double y) {
		return new Point3d(x, y, 0d);
	}

	private void add(String name, IGeom geom) {

		// Every obstruction added here gets the INERT surface, which must already exist in the
		// surface manager.
		Surface[] surfs = { ser.surfmgr.get(PredefSurf.INERT.name()) };
		ser.obstructions.add(new Obstruction(name, geom, surfs));
	}

	@Override
	public Collection<? extends IPyroObject> getMembers() {

		return getMembers(ser, getFdsEvacEnabled());
	}

	static public Collection<? extends IPyroObject> getMembers(Serialized ser, boolean fdsEvacEnabled) {

		List<IPyroObject> members = new ArrayList<IPyroObject>();

		// add members via array
		members
				.addAll(Arrays.asList(new APyroObject[] { ser.boundaryOutput, ser.controls, ser.devices, ser.exSpecs,
						ser.floors, ser.grids, ser.heatLinkModels, ser.hvacSystem, ser.isosurfaces, ser.matmgr,
						ser.msrStats, ser.obstructions, ser.particles, ser.plot3d, ser.profs, ser.reactions,
						ser.simParams, ser.slices, ser.smokeLinkModels, ser.sprayModels, ser.sprkLinkModels,
						ser.surfmgr, ser.zoneLeaks, ser.zones, }));

		// Evacuation composites are members only while FDS+EVAC is enabled, so they are also left
		// out of getAllGeom and geometry searches.
		if (fdsEvacEnabled) {
			members.addAll(Arrays.asList(new Composite[] { ser.corrs, ser.doors, ser.entrs, ser.evacs, ser.evhos, ser.evsss, ser.exits, ser.perss, }));
		}

		return members;
	}

	/*
	 * Transient stuff
	 */

	/**
	 * This could be used for deserialization as well... 
	 * if the texture db manager part of the model, rather than the app	
	 * @param texdbMgr
	 */
	public void setTextureDBMgr(TextureDBMgr texdbMgr) {

		// The manager is attached to the current texture database; setSerialized later rebinds
		// whatever manager is set then.
		this.d_texdbMgr = texdbMgr;

		// get notified to changes in the model TextureDB
		this.d_texdbMgr.setTextureDB(ser.textures);
	}

	/**
	 * See {@link #setTextureDBMgr(TextureDBMgr)}
	 * @return
	 */
	public TextureDBMgr getTextureDBMgr() {
		return d_texdbMgr;
	}

	/**
	 * Set automatic update of geometric proximity structures
	 * However, you'll have to update explicitly !!!
	 * 
	 * Useful for multiple offsets to geometry
	 * 
	 * @param flag
	 */
	public void setAutoProxUpdate(boolean flag) {
		d_autoProxUpdate = flag;
	}

	public GeomLocator getGeomLocator() {
		return d_geomLocator;
	}

	public GeomProximity getGeomProx() {
		return d_geomProx;
	}

	/**
	 * Set whether geometric searches are enabled for this model
	 *  
	 * @param enable
	 */
	public void updateGeomSearchesEnabled(boolean enable) {

		d_geomProx.setEnabled(enable);
		// Enabling registers every geometry source and rebuilds once under a pause; disabling only
		// flips the flag and leaves registered sources in place.
		if (enable) {
			for (IPyroGeomSrc igs : getAllGeom()) {
				d_geomProx.add(igs);
			}

			this.pauseUpdates(false);
			d_geomProx.update();
			this.resumeUpdates();
		}
	}

	public FDSRasterization getRasterizations() {
		return d_rasterizations;
	}

	public PyroTaskManager getTaskManager() {
		return d_taskMan;
	}

	public EltaBexSelectionModel getSelectionModel() {
		return d_selModel;
	}

	/*
	 * Methods
	 */

	/**
	 * Get model to its default state, and
	 * lose our filename
	 */
	public void resetModel() {

		// clear selection
		this.pauseUpdates(false);
		// The selection is cleared while still referring to the old Serialized, before it is
		// replaced.
		d_selModel.clearSelection();

		// new serialized object
		setSerialized(new Serialized(true));
		this.resumeUpdates();

		// notify
		this.getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);
	}

	/**
	 * TODO: Move to own class
	 */
	public RasterizationOptions getRastOptions() {
		return ser.rastProps;
	}

	/**
	 * TODO: Move to own class
	 */
	public void setRastProps(RasterizationOptions rastProps) {

		// ser.rastProps must be non-null; setting an equal value fires no event.
		if (!ser.rastProps.equals(rastProps)) {
			ser.rastProps = rastProps;
			getEvents().changed(this, EVT_RAST_PROPS);
		}
	}

	/*
	 * Various methods
	 */

	public ModelComposite getObstructions() {
		return ser.obstructions;
	}

	public SimParams getSimParams() {
		return ser.simParams;
	}

	public MaterialManager getMaterialMgr() {
		return ser.matmgr;
	}

	public SurfaceManager getSurfaceMgr() {
		return ser.surfmgr;
	}

	public ReactionList getReactions() {
		return ser.reactions;
	}

	public String getUnprocessedRecords() {
		return ser.unprocessedRecords;
	}

	public void setUnprocessedRecords(String unprocessedRecords) {
		ser.unprocessedRecords = unprocessedRecords;
	}

	/**
	 * Open model; changes are always broadcast
	 * @param stream open for reading
	 * @param notify not used
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws Exception if some special error occurs
	 */
	public void openModel(EltaBexObjectInputStream stream, boolean notify)
			throws IOException, ClassNotFoundException, Exception {

		pauseUpdates(false);

		// Take stream
		try {
			// The finally block resumes updates even when reading fails; the exception is rethrown
			// unchanged and no change event is sent.
			setSerialized(stream.readModel());
		} catch (Exception e) {
			throw e;
		} finally {
			// make sure updates are resumed
			resumeUpdates();
		}

		// Reached only after a successful read; the notify argument has no effect.
		getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);
	}

	/**
	 * Save model to desired stream
	 * @param fos stream
	 * @return true (ONLY if saved correctly)
	 * @throws IOException
	 */
	public boolean saveModel(ObjectOutputStream fos) throws IOException {

		// Any write failure surfaces as IOException, so this never returns false.
		fos.writeObject(ser);
		return true;
	}

	/**
	 * Reads FDS BIM file, and updates model 
	 * @param file
	 * @return true if BIM loaded correctly
	 */
	public boolean readBIMFile(String file) {

		boolean ok = true;

		// pause 
		pauseUpdates();
		// Any Throwable from the import is reported as false; updates are resumed on both paths.
		try {
			BimImporter.open(ser, file);
		} catch (Throwable e) {
			ok = false;
			e.printStackTrace();
		}
		// resume
		resumeUpdates();

		return ok;
	}

	/**
	 * Read FDS v5 file
	 * 
	 * @param infile
	 * @param showWarnings display warnings produced by parsing process?
	 * @return true if file was successfully read
	 */
	public boolean readFDS5File(String infile, boolean showWarnings) throws Exception {

		// Parsing goes into a separate scratch model, so a parse that throws leaves this model's
		// Serialized untouched and only the pause is undone.
		pauseUpdates(false);
		try {
			// to add defaults,
			// come back to good point
			PyroMod mod = new PyroMod();
			// The scratch model is discarded after its Serialized is taken, so its proximity
			// structures need not be kept up to date while the parser fills it.
			mod.setAutoProxUpdate(false);

			// parse into model
			new FDS5Parser().parseFile(infile, mod).warningReport.showWarnings(showWarnings);

			// Defaults are filled in after parsing so they complement, rather than get overwritten
			// by, parsed records.
			mod.ser.initDefaults();
			setSerialized(mod.ser);

			// add default floors (necessary?)
			getFloorManager().addDefaults();

			mod = null;

			// resume
			resumeUpdates();

			// notify model change
			this.getEvents().changed(this, EVT_MODEL_CHANGED, EVT_FILENAME_CHANGED);

			// Success always returns true; any failure leaves through the exception after resuming
			// updates.
			return true;
		} catch (Exception e) {
			resumeUpdates();
			throw e;
		}
	}

	/**
	 * To set model to <b>new</b> serialized object<br>
	 * For example, if we'd like to rename the object sothat
	 * a new document appears
	 * 
	 * @param ser
	 */
	public void setSerialized(Serialized ser) {

		// detach existing ser from this model
		if (this.ser != null) {
			// Detach the outgoing Serialized so its objects stop referring to this model.
			this.ser.setDomain(null);
		}

		// assign new Serialized
		this.ser = ser;
		// The argument must not be null; it is dereferenced immediately.
		this.ser.setDomain(this);

		// renew texture database manager with new db
		d_texdbMgr.setTextureDB(this.ser.textures);

		// Selected objects belong to the outgoing Serialized, so the selection is emptied and
		// pending events are reset rather than delivered.
		d_selModel.clearSelection();
		getEvents().resetEvents();
	}

	/*
	 * Some convenient methods for most commonly used composites
	 * (Provided also to avoid murdering Law of Demeter)
	 */
	public GridList getGridManager() {
		return ser.grids;
	}

	public ZoneMgr getZoneMgr() {
		return ser.zones;
	}

	public LeakMgr getZoneLeakMgr() {
		return ser.zoneLeaks;
	}

	public FloorManager getFloorManager() {
		return ser.floors;
	}

	public void setPL3DRecord(Plot3d ph) {
		ser.plot3d = ph;

		// notify about new Plot3d record
		getEvents().changed(ser.plot3d);
	}

	public void setSimParams(SimParams sp) {
		ser.simParams = sp;

		// notify 
		getEvents().changed(ser.simParams);
	}

	public SmokeLinkModelMgr getSmokeLinkModels() {
		return ser.smokeLinkModels;
	}

	public HeatLinkModelMgr getHeatLinkModels() {
		return ser.heatLinkModels;
	}

	public SprinklerLinkModelMgr getSprinklerLinkModels() {
		return ser.sprkLinkModels;
	}

	public SprayModelMgr getSprayModels() {
		return ser.sprayModels;
	}

	public DeviceManager getDevices() {
		return ser.devices;
	}

	public ControlMgr getControls() {
		return ser.controls;
	}

	public Boundaries getBoundaryOutput() {
		return ser.boundaryOutput;
	}

	public IsosurfaceMgr getIsofList() {
		return ser.isosurfaces;
	}

	public SliceList getSlcfList() {
		return ser.slices;
	}

	public ParticleList getPartList() {
		return ser.particles;
	}

	public ExSpecList getExSpecList() {
		return ser.exSpecs;
	}

	public HvacList getHvacList() {
		return ser.hvacSystem;
	}

	public boolean getFdsEvacEnabled() {
		return ser.enableFdsEvac;
	}

	private Task taskSetFdsEvacEnabled(final boolean enableFdsEvac) {

		// Runs through the task manager so the toggle is undoable; undo sets the opposite of the
		// requested value.
		return new AUndoableTask() {

			@Override
			public void undo() {
				set(!enableFdsEvac);
			}

			@Override
			public void run() {
				set(enableFdsEvac);
			}

			private void set(boolean enabled) {

				ser.enableFdsEvac = enabled;
				getEvents().changed(PyroMod.this, EVT_FDS_EVAC_CHANGED);
			}
		};
	}

	public void setEvacEnabled(boolean enableFdsEvac) {

		Task task = taskSetFdsEvacEnabled(enableFdsEvac);
		String description = enableFdsEvac ? Intl.intl("Enable FDS+EVAC") : Intl.intl("Disable FDS+Evac");

		getTaskManager().exec(task, description);
	}

	public EvacList getEvacList() {
		return ser.evacs;
	}

	public EntrList getEntrList() {
		return ser.entrs;
	}

	public EvhoList getEvhoList() {
		return ser.evhos;
	}

	public CorrList getCorrList() {
		return ser.corrs;
	}

	public EvssList getEvssList() {
		return ser.evsss;
	}

	public ExitList getExitList() {
		return ser.exits;
	}

	public PersList getPersList() {
		return ser.perss;
	}

	public DoorList getDoorList() {
		return ser.doors;
	}

	public Plot3d getPlot3d() {
		return ser.plot3d;
	}

	public ProfList getProfList() {
		return ser.profs;
	}

	public StatisticMgr getMsrStatMgr() {
		return ser.msrStats;
	}

	public TextureDB getTextureDB() {
		return ser.textures;
	}

	/**
	 * The default surface is the predefined INERT one, looked up by name.
	 */
	public Surface getDefaultSurface() {
		return getSurfaceMgr().get(PredefSurf.INERT.name());
	}

	public ResultsArchive getResultsArchive() {
		return ser.resultsArchive;
	}

	/**
	 * Return objects implementing IPyroGeomSrc
	 * TODO: can we do <? extends IGeomSource> generically ?
	 * @return
	 */
	public Collection<? extends IPyroGeomSrc> getAllGeom() {

		// possible that we may want only enabled and visible geometry: TODO check
		return Hierarchy.flatten(getMembers(), IPyroGeomSrc.class);
	}

	/**
	 * Necessary for intersecting - "gather dependency list"
	 * @param doNotChange members to render protected  
	 */
	public DepSnapshot getDependencies(IPyroObject... doNotChange) {

		return getDependencies(Arrays.asList(doNotChange));
	}

	/**
	 * A more abstracted analog of {@link #getDependencies(IPyroObject[])}
	 * @param members to render protected  
	 */
	public DepSnapshot getDependencies(Collection<? extends IPyroObject> members) {

		// construct dependency list:
		// i.e. the fact that {polyserver,grids,id} are to
		// some extent independent of each other
		// and what will protect against deleting things
		// in each of these lists
		//
		// Also would give us dependency stuff
		// Returned is the set of objects that have
		// recursive change
		DepSnapshot snapshot = new DepSnapshot(members);

		collectDeps(snapshot);

		return snapshot;
	}

	/**
	 * @param snapshot snapshot to fill-up
	 */
	private void collectDeps(DepSnapshot snapshot) {

		snapshot.start(this, ser);
	}

	/**
	 * The lock is the current Serialized, so it changes whenever setSerialized swaps it; holders
	 * of the old lock do not exclude users of the new one.
	 */
	public Object getLockObj() {
		return ser;
	}

	/**
	 * Keep track of last FDS run of this model
	 * The run itself can get wiped
	 * 
	 * @param run
	 */
	public void setLastFDSRun(FDSRun run) {
		// The event fires only when the run actually differs from the stored one.
		if (!theUtil.equal(run, ser.lastFDSRun)) {
			ser.lastFDSRun = run;
			getEvents().changed(this, EVT_FDS_RUN_CHANGED);
		}
	}

	/**
	 * See {@link #setLastFDSRun(FDSRun)}
	 * @return
	 */
	public FDSRun getLastFDSRun() {
		return ser.lastFDSRun;
	}

	/**
	 * FDS cluster options for this model (editable by the user)
	 * @return
	 */
	public FDSClusterOptions getClusterOptions() {
		return ser.clusterOptions;
	}

	public void setClusterOptions(FDSClusterOptions newOptions) {
		ser.clusterOptions = newOptions;

		// changed
		getEvents().changed(this, EVT_FDS_CLUSTER_OPTIONS_CHANGED);
	}

	/*
	 * Password protect
	 */

	/**
	 * Change protection of this model.
	 * @param c
	 * @param tohash password hash, cannot be null
	 */
	public void setWriteProtected(boolean c, byte[] tohash) {

		// This check runs only when assertions are enabled; otherwise a null hash is stored as
		// given.
		assert tohash != null;

		ser.d_protect = c;
		ser.d_protectPassHash = tohash;
	}

	/**
	 * @return whether this model is protected at all.
	 */
	public boolean isWriteProtected() {
		return ser.d_protect;
	}

	public byte[] getWriteProtectedPassHash() {
		return ser.d_protectPassHash;
	}

	/*
	 * Other methods
	 */

	/**
	 * Multiplex IPyroObject interface an others
	 */
	@Override
	public PyroMod getDomain() {
		return this;
	}

	@Override
	public boolean changedEvt(Object... changed) {
		return getEvents().changed(this, changed);
	}

	@Override
	public boolean isMixFracOnly() {
		return false;
	}

	@Override
	public boolean invokesMixFrac() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void setEnabled(boolean isEnabled) {

	}

	@Override
	public void setDomain(PyroMod domain) {

	}

	@Override
	public void setDomain(PyroMod domain, IPyroObject parent) {

	}

	@Override
	public IPyroObject getParent() {
		return null;
	}

	@Override
	public Object clone() {
		// Cloning the whole model is not supported; it fails when assertions are enabled and
		// otherwise returns null.
		assert false;
		return null;
	}

	//
	// Events
	//
	private class PyroEvents extends Events {

		/**
		 * Turn off model update while notifying
		 * observers
		 */
		@Override
		@SuppressWarnings("unchecked")
		protected void fireNotification() {

			/*
			 * Autoupdate geometry
			 * Optionally
			 * Even if nothing has changed
			 */
			if (d_autoProxUpdate) {

				// if model changed, then pause
				boolean modelChanged = false;
				// Only a model-wide change pauses updates around the proximity rebuild; for other
				// changes the rebuild still runs, even when nothing geometric changed.
				for (EventChannel ch : getAffectedChannels(PyroMod.class)) {
					if (ch.containsChange(EVT_MODEL_CHANGED)) {
						modelChanged = true;
						break;
					}
				}

				if (modelChanged) {
					pauseUpdates(false);
				}
				d_geomProx.update();

				// resume notifications
				if (modelChanged) {
					resumeUpdates();
				}

			}

			// ensure selection model only includes relevant objects
			// not sure about wrapping this with pause/resume calls,
			// but think it's a good idea for now
			pauseUpdates(false);
			// Removed objects are dropped from the selection on every channel so the selection
			// never keeps deleted objects.
			for (EventChannel ch : getChannels()) {
				d_selModel.deselectAll(ch.getRemovedObjs());
			}
			resumeUpdates();

			// update rasterizations
			d_rasterizations.update(this);

			// Observers are notified last, so they see the updated proximity structures, selection
			// and rasterizations.
			super.fireNotification();
		}
	}

	/**
	 * What to do when pasting a paste buffer
	 * into a composite
	 */
	public static class PasteOption {

		public static final int PASTE_ADD_INCOMING = 0;

		public static final int PASTE_REPLACE_EXISTING = 1;

		public static final int PASTE_KEEP_EXISTING = 2;

		public static final int PASTE_MAKE_INCOMING_UNIQUE = 3;

		public final int command;

		public final Object param;

		public PasteOption(int option, Object param) {
			this.command = option;
			this.param = param;
		}
	}

	/**
	 * Nil event facility: completely stops 
	 * all event machinery
	 */
	private static class NilEvents extends Events {

		@Override
		public void addObserver(IEventObserver observ) {
		}

		@Override
		public boolean added(Object obj) {
			return false;
		}

		@Override
		public boolean added(Object... objs) {
			return false;
		}

		@Override
		public boolean added(Collection<?> objs) {
			return false;
		}

		@Override
		public Set<EventChannel> getAffectedChannels(Class client, Class... objClasses) {

			// With no channels reported, code that walks affected channels does nothing under
			// NilEvents.
			return Collections.EMPTY_SET;
		}

		@Override
		public boolean changed(Object client, Object... changes) {
			return false;
		}

		@Override
		public boolean changed(Collection<?> changed, Object... changes) {
			return false;
		}

		@Override
		public void clearObservers() {
		}

		@Override
		public void pause() {
		}

		@Override
		public void pause(boolean clearPrevious) {
		}

		@Override
		public boolean removed(Object obj) {
			return false;
		}

		@Override
		public boolean removed(Object... objs) {
			return false;
		}

		@Override
		public boolean removed(Collection<?> changed) {
			return false;
		}

		@Override
		public void removeObserver(IEventObserver observ) {
		}

		@Override
		public boolean resume() {
			// Nothing was ever queued, so resuming never fires.
			return false;
		}

		@Override
		public void resetEvents() {
		}

		@Override
		public boolean willFireOnResume() {
			return false;
		}

		@Override
		public Collection<EventChannel> getChannels() {
			return Collections.EMPTY_SET;
		}

	}

}
