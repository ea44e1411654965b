/*
 * Holds a 2006.2 model as one replaceable Serialized state and registers itself with that state's
 * lists and records as their domain. setSerialized is the single point of change: it detaches from
 * the old objects, rebuilds the grid wrapper, then attaches to every object domainObjects finds.
 * Events are held in a list only while updates are paused, and pauses nest by count.
 * getEltaBexManager looks up record lists by class, returning the live lists for materials and
 * grids and freshly built views otherwise. The inner classes read ser at call time to collect
 * write dependencies, make rasterized blocks and build MISC and TIME records from fields.
 */
package eltabex.legacy_2006_2;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eltabex.legacy_2006_2.domain.ARecordList;
import eltabex.legacy_2006_2.domain.AUnalignedFDSObject;
import eltabex.legacy_2006_2.domain.AbstractFDSObject;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.Floor;
import eltabex.legacy_2006_2.domain.GridList;
import eltabex.legacy_2006_2.domain.HeadRecord;
import eltabex.legacy_2006_2.domain.IFDSRenderable;
import eltabex.legacy_2006_2.domain.IPyroManager;
import eltabex.legacy_2006_2.domain.IsofList;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.MaterialList;
import eltabex.legacy_2006_2.domain.Ramp;
import eltabex.legacy_2006_2.domain.SprkRecord;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.io.FDSInputFile;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.io.FDSRecordFormatException;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.gui.DomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomain;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.DoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.IntValueRange;

import thunderheadeng.gui.Application;
import thunderheadeng.util.ValueRange;

/**
 * A model of EltaBex 2006.2, read from a 2006.2 model file or an FDS 4 input file, for conversion
 * to the current model. Its objects report their changes to it; the reports are held while paused.
 */
public class PyroMod implements IDomain
{
	/**
	 * Replaced whole by setSerialized. Every getter reads through it at call time, so a list
	 * fetched before a replacement still belongs to the old state.
	 */
	public Serialized ser;

	/**
	 * Rebuilt from ser.d_grids on every setSerialized. It is transient, so it is never stored with
	 * the state.
	 */
	private transient GridList d_grids;
	/**
	 * Nesting depth of pauseUpdates calls. Events are held only while this is above zero.
	 */
	private int d_pauses;
	/**
	 * Events fired or passed to resumeUpdates while paused. The list is emptied when the depth
	 * returns to zero.
	 */
	private final List<DomainEvent> d_events = new ArrayList<>();
	/**
	 * Created once and kept across state replacements, since it reads ser at call time. Its blocks
	 * stay as they were until rasterizeObjects runs again.
	 */
	private final Rasterizations d_rasterizations = new Rasterizations();

	public PyroMod()
	{
		this(new Serialized());
	}

	public PyroMod(Serialized ser)
	{
		// During construction ser is still null, so setSerialized skips release.
		setSerialized(ser);
	}

	private void setSerialized(Serialized s)
	{
		// Detaching first means the model is never left registered on objects of a state it no
		// longer holds. release reads the old ser, so it must run before the assignment.
		if (ser != null)
			release();
		ser = s;
		// Built before the loop below because domainObjects includes d_grids.
		d_grids = new GridList(ser.d_grids);
		for (ADomainObject<PyroMod> obj : domainObjects())
			obj.addDomain(this);
	}

	@SuppressWarnings("unchecked")
	private List<ADomainObject<PyroMod>> domainObjects()
	{
		List<ADomainObject<PyroMod>> out = new ArrayList<>();
		// The instanceof test below filters this array, and it also skips null fields:
		// d_radiRecord starts as null in a fresh Serialized, so it is left out.
		for (Object o : new Object[] { ser.d_materials, ser.d_walls, d_grids, ser.d_headRecord, ser.d_thcpList, ser.d_bndfList,
			ser.d_pl3dRecord, ser.d_isofList, ser.d_slcfList, ser.d_partList, ser.d_sprkList, ser.d_pipeRecord,
			ser.d_reactions, ser.d_heatDetectors, ser.d_smodList, ser.d_radiRecord }) {
			if (o instanceof ADomainObject)
				out.add((ADomainObject<PyroMod>) o);
		}
		// Each grid and each material is added on its own as well as through its list, so both the
		// list and its elements get the domain.
		for (ADomainObject<PyroMod> g : ser.d_grids)
			out.add(g);
		for (Material m : ser.d_materials)
			out.add(m);
		return out;
	}

	/** Detaches the model from its objects (after it has served its purpose). */
	public void release()
	{
		// Walks the same set that setSerialized attached to, computed from the current ser.
		for (ADomainObject<PyroMod> obj : domainObjects())
			obj.removeDomain(this);
	}

	/** Reads a 2006.2 model file; the stream is positioned after its format code. */
	public void openModel(EltaBexObjectInputStream in, boolean inEDT) throws IOException, ClassNotFoundException
	{
		// The stream's state replaces the current one through setSerialized.
		setSerialized(in.readModel());
	}

	/**
	 * Reads an FDS 4 input file into this model (replacing what it held).
	 *
	 * @return whether the file was read
	 */
	public boolean readFDS4File(String filename) throws IOException, FDSRecordFormatException
	{
		// Parsing into a separate model means a parse exception leaves this model's state
		// untouched. Failure surfaces only as an exception, because the method returns true
		// whenever it gets past parsing.
		PyroMod read = new PyroMod();
		new FDSInputFile().parseFile(filename, read);
		// Detaches the temporary model from the parsed objects before this model adopts them, so
		// they do not stay registered on both.
		read.release();
		setSerialized(read.ser);
		return true;
	}

	// Notifications

	public void pauseUpdates()
	{
		pauseUpdates(true);
	}

	@Override
	public void pauseUpdates(boolean listen)
	{
		// The listen argument is not consulted here. Each call adds one level that a matching
		// resumeUpdates must remove.
		d_pauses++;
	}

	public void resumeUpdates()
	{
		resumeUpdates(null);
	}

	/** Ends a pause; the outermost ends the holding of reports, with the given report added. */
	@Override
	public void resumeUpdates(DomainEvent event)
	{
		// The event is added before the depth check. With depths 2 then 1, the first resume keeps
		// it and the second clears the whole list, this event included. When unpaused, it is added
		// and cleared at once.
		if (event != null)
			d_events.add(event);
		// The guard keeps the depth from going below zero on an unmatched resume.
		if (d_pauses > 0)
			d_pauses--;
		if (d_pauses == 0)
			d_events.clear();
	}

	@Override
	public void fireDomainEvent(DomainEvent event)
	{
		// Outside a pause the event is not stored by this model.
		if (d_pauses > 0)
			d_events.add(event);
	}

	// The model's lists

	public MaterialList getMaterials()
	{
		return ser.d_materials;
	}

	public GridList getGridManager()
	{
		return d_grids;
	}

	public Collection<Floor> getFloorManager()
	{
		// Returns the Hashtable's values view, so it follows later changes to ser.d_floors.
		return ser.d_floors.values();
	}

	public IsofList getIsofList()
	{
		return ser.d_isofList;
	}

	public TextureDB getTextureDB()
	{
		return ser.d_textures;
	}

	public String getUnprocessedRecords()
	{
		return ser.d_unprocessedRecords;
	}

	public void setUnprocessedRecords(String records)
	{
		ser.d_unprocessedRecords = records;
	}

	/** @return the folder of the FDS databases (sprinkler files, textures): the program's FDS folder */
	public File getDBDir()
	{
		Application app = Application.getApp();
		// Falls back to the working directory when no Application is running.
		return app != null ? new File(app.getInstallDir(), "fds") : new File(".");
	}

	public MiscManager getMiscManager()
	{
		// A new manager on each call. The manager holds no state and reads ser when used.
		return new MiscManager();
	}

	public HeadManager getHeadManager()
	{
		return new HeadManager();
	}

	public DependencyManager getDependencyManager()
	{
		return new DependencyManager();
	}

	public Rasterizations getRasterizations()
	{
		return d_rasterizations;
	}

	/** @return the list of the records of the given class (for geometric objects, those in the model's groups) */
	public IPyroManager<String, ?> getEltaBexManager(Class<?> cls)
	{
		// Materials and grids return the model's own lists. Every other class gets a new view
		// built for this call, so adding to or removing from the view does not change the model's
		// lists, though the records are shared.
		if (cls == Material.class)
			return ser.d_materials;
		if (cls == eltabex.legacy_2006_2.domain.Grid.class)
			return d_grids;
		// Matches on exact class equality with getVClass, so passing a subclass of a list's record
		// class does not select that list. The first match in this order wins.
		for (Object list : new Object[] { ser.d_thcpList, ser.d_isofList, ser.d_slcfList, ser.d_partList, ser.d_sprkList,
			ser.d_reactions, ser.d_heatDetectors, ser.d_smodList, ser.d_bndfList }) {
			if (((IPyroManager<?, ?>) list).getVClass() == cls)
				return view(cls, ((IPyroManager<?, ?>) list).toCollection());
		}
		// MISC and TIME have no stored record. A new one wrapping this model is made for each
		// lookup.
		if (cls == MiscRecord.class)
			return view(cls, List.of(new MiscRecord(this)));
		if (cls == TimeRecord.class)
			return view(cls, List.of(new TimeRecord(this)));
		if (cls == Floor.class)
			return view(cls, getFloorManager());
		// Any other class, such as a geometric one, is gathered from the walls composite and the
		// single records. isInstance lets subclasses match and skips null singletons. With no
		// match, an empty view is returned, never null.
		List<Object> records = new ArrayList<>(ser.d_walls.toCollection(cls, true));
		for (Object single : new Object[] { ser.d_headRecord, ser.d_pl3dRecord, ser.d_pipeRecord, ser.d_radiRecord }) {
			if (cls.isInstance(single))
				records.add(single);
		}
		return view(cls, records);
	}

	/** @return a list holding the given records (of the given class) */
	@SuppressWarnings("unchecked")
	private static IPyroManager<String, Serializable> view(Class<?> cls, Collection<?> records)
	{
		// Keys are taken from identity hash codes rather than names, so records without a name
		// still get a key, for example "#" followed by the hash number.
		ARecordList<Serializable> list = new ARecordList<Serializable>((Class<Serializable>) cls) {
			private static final long serialVersionUID = 1L;

			@Override
			protected String keyOf(Serializable r)
			{
				return "#" + System.identityHashCode(r);
			}
		};
		// The add task is run at once, so the view is filled before it is returned.
		list.taskAddAll((Collection<Serializable>) records).run();
		return list;
	}

	/** Gives the MISC record of the model. */
	public class MiscManager
	{
		public MiscRecord getMiscRecord()
		{
			// MiscRecord keeps no values of its own, so each new instance reads the same model
			// fields.
			return new MiscRecord(PyroMod.this);
		}
	}

	/** Gives the HEAD record of the model. */
	public class HeadManager
	{
		public HeadRecord getHeadRecord()
		{
			return ser.d_headRecord;
		}
	}

	/** Completes the records to write with those they depend on. */
	public class DependencyManager
	{
		/**
		 * @return the groups of records, with a group each of what they name: the materials of the
		 *         objects and of MISC SURF_DEFAULT, the ramps and particles of these and of the
		 *         sprinklers, the reaction of MISC
		 */
		public Collection<Collection<IFDSRenderable>> collectObjects(Collection<Collection<IFDSRenderable>> groups)
		{
			// Starts from a copy of the caller's groups, so the argument is not changed.
			// Dependency groups are appended after them.
			Collection<Collection<IFDSRenderable>> out = new ArrayList<>(groups);
			// Name-keyed LinkedHashMaps drop a record named by several objects down to one entry,
			// keeping the order in which records were first found.
			Map<String, IFDSRenderable> mats = new LinkedHashMap<>(), ramps = new LinkedHashMap<>(), parts = new LinkedHashMap<>(),
				reacs = new LinkedHashMap<>();
			for (Collection<IFDSRenderable> group : groups) {
				for (IFDSRenderable r : group) {
					// Every material is tested against each record. Geometric objects match
					// through dependsOnObject, and MISC matches only the material whose name
					// equals its SURF_DEFAULT extra. Other records match none.
					for (Material m : ser.d_materials) {
						if (r instanceof AbstractFDSObject ? ((AbstractFDSObject) r).dependsOnObject(m)
							: r instanceof MiscRecord && m.getName().equals(ser.d_miscExtras.get(FDSInputRecord.SURF_DEFAULT)))
							mats.put(m.getName(), m);
					}
					if (r instanceof SprkRecord)
						named(parts, ser.d_partList, ((SprkRecord) r).getValue(FDSInputRecord.SPRK_PART_ID));
					if (r instanceof MiscRecord)
						named(reacs, ser.d_reactions, ser.d_reaction);
				}
			}
			// Runs after the first pass completes, so only the materials already found contribute
			// ramps and particles.
			for (IFDSRenderable r : mats.values()) {
				Material m = (Material) r;
				for (String type : Material.getRampTypes()) {
					// Only values that are Ramp instances count. Other values under a ramp type
					// are ignored.
					if (m.getValue(type) instanceof Ramp)
						ramps.put(((Ramp) m.getValue(type)).getName(), (Ramp) m.getValue(type));
				}
				named(parts, ser.d_partList, m.getValue("PART_ID"));
			}
			// Groups are appended in a fixed order: materials, ramps, particles, reactions. Empty
			// ones are left out. For example, one sprinkler naming particle P, with P in the
			// particle list, yields the input groups followed by [P].
			for (Map<String, IFDSRenderable> named : List.of(mats, ramps, parts, reacs)) {
				if (!named.isEmpty())
					out.add(new ArrayList<>(named.values()));
			}
			return out;
		}

		/** Adds the record of the list that has the given ID, if there is one. */
		private void named(Map<String, IFDSRenderable> found, ARecordList<? extends IFDSRenderable> list, Object id)
		{
			// Ignores non-String or null IDs and names with no record in the list.
			if (id instanceof String && list.get((String) id) != null)
				found.put((String) id, list.get((String) id));
		}
	}

	/** The blocks the objects that are not boxes are written as. */
	public class Rasterizations
	{
		/**
		 * Empty until rasterizeObjects is first called.
		 */
		private final List<IFDSRenderable> d_frags = new ArrayList<>();

		/** Makes the blocks of every object that needs them. */
		public void rasterizeObjects()
		{
			// Cleared first so that repeated calls do not pile up blocks.
			d_frags.clear();
			for (AUnalignedFDSObject obj : ser.d_walls.toCollection(AUnalignedFDSObject.class, true)) {
				IFDSFragGenerator gen = obj.getInteriorFragGenerator();
				// Objects without an interior generator add no blocks.
				if (gen != null)
					gen.generateFrags(d_frags);
			}
		}

		/** @param all whether to include the blocks of hidden objects */
		public Collection<IFDSRenderable> getFrags(boolean all)
		{
			List<IFDSRenderable> out = new ArrayList<>();
			for (IFDSRenderable f : d_frags) {
				// Blocks that are not FDSObject are always kept. FDSObject blocks are kept when
				// visible, or when all is true.
				if (all || !(f instanceof FDSObject) || ((FDSObject) f).isVisible())
					out.add(f);
			}
			return out;
		}
	}

	/** The MISC record of a model, written from the model's fields. */
	public static class MiscRecord implements IFDSRenderable, Serializable
	{
		/**
		 * Static and shared by all records. A field with no entry gives null from getValueRange.
		 */
		private static final Map<String, ValueRange> RANGES = new Hashtable<>();

		static {
			// The integer counts have a checked minimum of 1. The time and pressure entries pair a
			// checked minimum of 0 with the SI unit they are written in.
			RANGES.put("NFRAMES", IntValueRange.createCheckedMin(1, false));
			RANGES.put("NPPS", IntValueRange.createCheckedMin(1, false));
			RANGES.put("MAXIMUM_DROPLETS", IntValueRange.createCheckedMin(1, false));
			UnitSystem si = FdsSISystem.getInstance();
			RANGES.put("DTCORE", new UnitDoubleValueRange(DoubleValueRange.createCheckedMin(0, true), si.getTimeUnit()));
			RANGES.put("DTSAM_PART", new UnitDoubleValueRange(DoubleValueRange.createCheckedMin(0, true), si.getTimeUnit()));
			RANGES.put("DTPAR", new UnitDoubleValueRange(DoubleValueRange.createCheckedMin(0, true), si.getTimeUnit()));
			RANGES.put("DTSPAR", new UnitDoubleValueRange(DoubleValueRange.createCheckedMin(0, true), si.getTimeUnit()));
			RANGES.put("PINF", new UnitDoubleValueRange(DoubleValueRange.createCheckedMin(0, true), si.getAmbientPressureUnit()));
			RANGES.put("SC", DoubleValueRange.createCheckedMin(0, true));
			RANGES.put("PR", DoubleValueRange.createCheckedMin(0, true));
			RANGES.put("CSMAG", DoubleValueRange.createCheckedMin(0, false));
		}

		private static final long serialVersionUID = 1L;

		/**
		 * The model whose ser fields are read each time the record is written.
		 */
		private final transient PyroMod d_model;

		public MiscRecord(PyroMod model)
		{
			d_model = model;
		}

		/** @return the allowed values of a MISC field */
		public static ValueRange getValueRange(String field)
		{
			return RANGES.get(field);
		}

		public String getRenderFile()
		{
			// The render file is kept among the MISC extras rather than in a field of its own.
			return (String) d_model.ser.d_miscExtras.get(FDSInputRecord.RENDER_FILE);
		}

		public void setRenderFile(String file)
		{
			// Null removes the entry, so no RENDER_FILE value is written.
			if (file == null)
				d_model.ser.d_miscExtras.remove(FDSInputRecord.RENDER_FILE);
			else
				d_model.ser.d_miscExtras.put(FDSInputRecord.RENDER_FILE, file);
		}

		@Override
		public String getFDSType()
		{
			return FDSInputRecord.MISC;
		}

		@Override
		public void getInputRecords(Collection<FDSInputRecord> records)
		{
			Serialized s = d_model.ser;
			UnitSystem si = FdsSISystem.getInstance();
			FDSInputRecord rec = new FDSInputRecord();
			rec.setType(FDSInputRecord.MISC);
			// The DNS flag is written only for DNS. Any other simulation type writes nothing for
			// it.
			if (s.d_simulationType == FDSInputRecord.SIMTYPE_DNS)
				rec.setValue(FDSInputRecord.DNS, true);
			// Nullable fields are written only when set. The primitive fields (frames, droplets,
			// SC, PR, CSMAG) are always written.
			if (s.d_reaction != null)
				rec.setValue(FDSInputRecord.REACTION, s.d_reaction);
			if (s.d_ambientTemp != null)
				rec.setValue(FDSInputRecord.TEMP_AMBIENT, s.d_ambientTemp.getValue(si.getTempUnit()));
			if (s.d_outsideTemp != null)
				rec.setValue(FDSInputRecord.TEMP_OUTSIDE, s.d_outsideTemp.getValue(si.getTempUnit()));
			if (s.d_initVel != null) {
				rec.setValue(FDSInputRecord.INIT_VEL_X, s.d_initVel.x(si.getVelocityUnit()));
				rec.setValue(FDSInputRecord.INIT_VEL_Y, s.d_initVel.y(si.getVelocityUnit()));
				rec.setValue(FDSInputRecord.INIT_VEL_Z, s.d_initVel.z(si.getVelocityUnit()));
			}
			rec.setValue(FDSInputRecord.NUM_FRAMES, s.d_numFrames);
			if (s.d_partNpps != null)
				rec.setValue(FDSInputRecord.NPPS, (int) s.d_partNpps.getValueNoUnit());
			rec.setValue(FDSInputRecord.MAXIMUM_DROPLETS, s.d_partMaxDrop);
			time(rec, FDSInputRecord.DTCORE, s.d_dtcore);
			time(rec, FDSInputRecord.DTSAM_PART, s.d_partDtsam);
			time(rec, FDSInputRecord.DTPAR, s.d_partDtpar);
			time(rec, FDSInputRecord.DTSPAR, s.d_sprkDtspar);
			if (s.d_ambientPressure != null)
				rec.setValue(FDSInputRecord.PINF, s.d_ambientPressure.getValue(si.getAmbientPressureUnit()));
			rec.setValue(FDSInputRecord.SC, s.d_schmidt);
			rec.setValue(FDSInputRecord.PR, s.d_prandtl);
			rec.setValue(FDSInputRecord.CSMAG, s.d_smag);
			// Extras are set after all the named fields, in the order they were read.
			for (Map.Entry<String, Object> e : s.d_miscExtras.entrySet())
				rec.setValue(e.getKey(), e.getValue());
			records.add(rec);
		}

		/**
		 * Converts to the SI time unit. A null value writes nothing for that key.
		 */
		private static void time(FDSInputRecord rec, String key, thunderheadeng.units.UnitDouble value)
		{
			if (value != null)
				rec.setValue(key, value.getValue(FdsSISystem.getInstance().getTimeUnit()));
		}
	}

	/** The TIME record of a model, written from the model's fields. */
	public static class TimeRecord implements IFDSRenderable, Serializable
	{
		private static final Map<String, ValueRange> RANGES = new Hashtable<>();

		static {
			UnitSystem si = FdsSISystem.getInstance();
			// DT and TWFIN are limited to a minimum of 0 in the SI time unit.
			RANGES.put("DT", new UnitDoubleValueRange(DoubleValueRange.createCheckedMin(0, true), si.getTimeUnit()));
			RANGES.put("TWFIN", new UnitDoubleValueRange(DoubleValueRange.createCheckedMin(0, false), si.getTimeUnit()));
		}

		private static final long serialVersionUID = 1L;

		private final transient PyroMod d_model;

		public TimeRecord(PyroMod model)
		{
			d_model = model;
		}

		/** @return the allowed values of a TIME field */
		public static ValueRange getValueRange(String field)
		{
			return RANGES.get(field);
		}

		@Override
		public String getFDSType()
		{
			return FDSInputRecord.TIME;
		}

		@Override
		public void getInputRecords(Collection<FDSInputRecord> records)
		{
			FDSInputRecord rec = new FDSInputRecord();
			rec.setType(FDSInputRecord.TIME);
			// Both fields go through MiscRecord.time, so an unset value is left out of the record.
			MiscRecord.time(rec, FDSInputRecord.TWFIN, d_model.ser.d_simulationEndTime);
			MiscRecord.time(rec, FDSInputRecord.DT, d_model.ser.d_initialTimeStep);
			records.add(rec);
		}
	}
}
