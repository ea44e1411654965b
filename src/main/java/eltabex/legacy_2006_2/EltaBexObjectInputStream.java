package eltabex.legacy_2006_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.domain.AAlignedFDSObject;
import eltabex.legacy_2006_2.domain.AUnalignedFDSObject;
import eltabex.legacy_2006_2.domain.BNDFList;
import eltabex.legacy_2006_2.domain.DeepFDSObjectIterator;
import eltabex.legacy_2006_2.domain.FDSComposite;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.FileModelImage;
import eltabex.legacy_2006_2.domain.Floor;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.domain.GridList;
import eltabex.legacy_2006_2.domain.HeadRecord;
import eltabex.legacy_2006_2.domain.HeatDetectorList;
import eltabex.legacy_2006_2.domain.IsofList;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.MaterialList;
import eltabex.legacy_2006_2.domain.ModelImage;
import eltabex.legacy_2006_2.domain.PL3DRecord;
import eltabex.legacy_2006_2.domain.PartList;
import eltabex.legacy_2006_2.domain.PipeRecord;
import eltabex.legacy_2006_2.domain.Ramp;
import eltabex.legacy_2006_2.domain.RampRecord;
import eltabex.legacy_2006_2.domain.ReactionList;
import eltabex.legacy_2006_2.domain.SlcfList;
import eltabex.legacy_2006_2.domain.SmodList;
import eltabex.legacy_2006_2.domain.SprkList;
import eltabex.legacy_2006_2.domain.ThcpList;
import eltabex.legacy_2006_2.domain.Vent;
import eltabex.legacy_2006_2.io.FDSInputFile;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.io.FDSParsingInfo;
import eltabex.legacy_2006_2.legacy.BNDFRecord;
import eltabex.legacy_2006_2.legacy.RampList;
import eltabex.legacy_2006_2.legacy.v16.AlignedBlock;
import eltabex.legacy_2006_2.legacy.v16.AlignedHole;
import eltabex.legacy_2006_2.thunderheadeng.util.UnitDoubleRectifier;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Reads legacy EltaBex model serialization files.
 */
public class EltaBexObjectInputStream extends ObjectInputStream
{
	/** Format code digits constant */
	public final static byte[] FORMAT_CODE = new byte[] {'P', 'S', 'M', '0', '0', '1', '9'};
	
	/** Reads the format code and version from the stream. */
	public EltaBexObjectInputStream(InputStream is) throws IOException
	{
		super(is);
		// super(is) has already consumed the serialization stream header, so the format code is
		// expected right after it and before the first object.
		byte[] format = new byte[FORMAT_CODE.length];
		read(format);

		// The version is the text after the first three bytes, read as a decimal number. For
		// example, a header of "PSM0016" gives version 16. Non-digit characters there make
		// parseInt throw NumberFormatException.
		String s = new String(format);
		s = s.substring(3);
		d_version = Integer.parseInt(s);

		// Legacy objects are converted to their current forms in resolveObject.
		enableResolveObject(true);
	}

	/**
	 * Versions 21 and above are reported as not openable. The UnitPoint mappings in resolveClass
	 * also stop below 21.
	 */
	public boolean canOpenVersion()
	{
		return (d_version < 21);
	}

	public int getVersion()
	{
		return d_version;
	}

	public Serialized readModel() throws IOException, ClassNotFoundException
	{
		// Load the PyroModel components as object from the serialized stream.
		System.out.println("loading model (v " + d_version + ")");
		Serialized sm = null;
		// Version 1 files produce no model; the caller receives null.
		if (d_version == 1)
			return sm;
		else if (d_version <= 5)
		{
			// Model files prior to version 6 were not serialized using the Serialized object
			sm = new Serialized();
			// Pre-6 files hold bare objects in this fixed order, and each read must match the
			// order in which they were written.
			sm.d_materials = (MaterialList)readObject();
			sm.d_walls = (FDSComposite)readObject();
			// Version 2 stored a single Grid rather than a Vector of grids.
			if (d_version == 2)
			{
				sm.d_grids = new Vector();
				sm.d_grids.add((Grid)readObject());
			}
			else
				sm.d_grids = (Vector)readObject();

			// Floors are present from version 4 on, and unprocessed records from version 5 on.
			if (d_version <= 3)
				sm.d_floors = new Hashtable();
			else
				sm.d_floors = (Hashtable)readObject();

			if (d_version <= 4)
				sm.d_unprocessedRecords = new String();
			else
				sm.d_unprocessedRecords = FDSInputFile.renderRecords((Vector)readObject());

			// Fields absent from pre-6 files get fixed defaults here. The later migration steps
			// may still replace them.
			sm.d_simulationType = 0;
			sm.d_reaction = null;
			sm.d_ambientTemp = null;
			sm.d_outsideTemp = null;
			sm.d_initVel = null;
			sm.d_numFrames = 1000;
		}
		else
			sm = (Serialized)readObject();

		if (d_version < 13)
		{
			// Validate recoverable parameters.
			checkPre13ValueRanges(sm);

			// Assign default records and lists where missing.
			if (sm.d_headRecord == null)
				sm.d_headRecord = new HeadRecord();
			if (sm.d_thcpList == null)
				sm.d_thcpList = new ThcpList();
			if (sm.d_bndfList == null)
				sm.d_bndfList = new BNDFList();
			if (sm.d_pl3dRecord == null)
				sm.d_pl3dRecord = new PL3DRecord(null);
			if (sm.d_isofList == null)
				sm.d_isofList = new IsofList();
			if (sm.d_slcfList == null)
				sm.d_slcfList = new SlcfList();
			if (sm.d_partList == null)
				sm.d_partList = new PartList();
			if (sm.d_sprkList == null)
				sm.d_sprkList = new SprkList();
			if (sm.d_pipeRecord == null)
				sm.d_pipeRecord = new PipeRecord(new UnitDouble(0.0, FdsSISystem.getInstance().getTimeUnit()), null);
			if (sm.d_reactions == null)
				sm.d_reactions = new ReactionList();
			if (sm.d_useAutoMixtureFractionAdjust == null)
				sm.d_useAutoMixtureFractionAdjust = new Boolean(true);
			if (sm.d_useGasPhaseFireSuppression == null)
				sm.d_useGasPhaseFireSuppression = new Boolean(true);
			if (sm.d_heatDetectors == null)
				sm.d_heatDetectors = new HeatDetectorList();

			// Convert length units stored for the initial velocity into velocity units.
			if (sm.d_initVel != null)
			{
				// Only the unit is relabelled and the stored number is kept, so 2.0 m becomes 2.0
				// in the SI velocity unit. Units other than metre and foot are left as they are.
				if (sm.d_initVel.getUnit().equals(SI.METER))
					sm.d_initVel.setUnit(FdsSISystem.getInstance().getVelocityUnit());
				else if (sm.d_initVel.getUnit().equals(NonSI.FOOT))
					sm.d_initVel.setUnit(FdsNonSISystem.getInstance().getVelocityUnit());
			}
		}

		// Upgrade blocks are cumulative and run oldest first. A version 10 file passes through the
		// pre-13, pre-14 and pre-17 steps in that order, so the defaults assigned above are in
		// place before the ramp and grid passes.
		if (d_version < 14)
		{
			stripPre14FYIFromMaterials(sm);
			// d_legacyRampList is set only by resolveObject while readObject runs, so this step
			// must come after the model has been read.
			replacePre14MaterialRamps(sm);
			ensureUniquePre14GridNames(sm);
		}

		// Process geometry updates for records older than V17.
		if (d_version < 17)
		{
			// Assign a new SmodList instance where missing.
			if (sm.d_smodList == null)
				sm.d_smodList = new SmodList();

			// Ensure that floor image zlocations = floor bottom Z
			updatePre17FloorImageLocations(sm);

			// Ensure duplicate materials of the same name are merged
			mergePre17MaterialDuplicates(sm);

			// Ensure that obstructions, vents and grids have minimums no greater than their maximums.
			ensureCorrectPre17MinsAndMaxes(sm);

			// Update material texture info from the model's textures.
			updatePre17Textures(sm);
		}

		return sm;
	}

	/** Gets all warnings resulting from Migrating up and fixing geometry issues. */
	public WarningReport<Warning> getWarnings()
	{ return d_warnings; }

	/** Prevents loading unreasonable pre-V13 values */
	private void checkPre13ValueRanges(Serialized sm)
	{
		// Out-of-range values are reset to a default or cleared to null. This field and the others
		// with no null guard are always checked; the guarded fields are skipped when null.
		if (!PyroMod.MiscRecord.getValueRange("NFRAMES").checkValue(sm.d_numFrames))
			sm.d_numFrames = 1000;

		Unit timeUnit = FdsSISystem.getInstance().getTimeUnit();

		// NPPS is read in the SI time unit and truncated to int before the range check, so 2.9 is
		// checked as 2.
		if (sm.d_partNpps != null
				&& !PyroMod.MiscRecord.getValueRange("NPPS").checkValue((int)sm.d_partNpps.getValue(timeUnit)))
			sm.d_partNpps = FDSInputRecord.DEF_NPPS;

		if (!PyroMod.MiscRecord.getValueRange("MAXIMUM_DROPLETS").checkValue(sm.d_partMaxDrop))
			sm.d_partMaxDrop = 500000;

		if (sm.d_dtcore != null && !PyroMod.MiscRecord.getValueRange("DTCORE").checkValue(sm.d_dtcore))
			sm.d_dtcore = null;

		if (sm.d_partDtsam != null && !PyroMod.MiscRecord.getValueRange("DTSAM_PART").checkValue(sm.d_partDtsam))
			sm.d_partDtsam = null;

		if (sm.d_initialTimeStep != null && !PyroMod.TimeRecord.getValueRange("DT").checkValue(sm.d_initialTimeStep))
			sm.d_initialTimeStep = null;

		if (sm.d_simulationEndTime != null && !PyroMod.TimeRecord.getValueRange("TWFIN").checkValue(sm.d_simulationEndTime))
			sm.d_simulationEndTime = FDSInputRecord.DEF_TWFIN;

		if (sm.d_partDtpar != null && !PyroMod.MiscRecord.getValueRange("DTPAR").checkValue(sm.d_partDtpar))
			sm.d_partDtpar = FDSInputRecord.DEF_DTPAR;

		if (sm.d_sprkDtspar != null && !PyroMod.MiscRecord.getValueRange("DTSPAR").checkValue(sm.d_sprkDtspar))
			sm.d_sprkDtspar = FDSInputRecord.DEF_DTSPAR;

		if (sm.d_ambientPressure != null && !PyroMod.MiscRecord.getValueRange("PINF").checkValue(sm.d_ambientPressure))
			sm.d_ambientPressure = FDSInputRecord.DEF_AMBIENT_PRESSURE;

		if (!PyroMod.MiscRecord.getValueRange("SC").checkValue(sm.d_schmidt))
			sm.d_schmidt = 0.5;

		if (!PyroMod.MiscRecord.getValueRange("PR").checkValue(sm.d_prandtl))
			sm.d_prandtl = 0.5;

		if (!PyroMod.MiscRecord.getValueRange("CSMAG").checkValue(sm.d_smag))
			sm.d_smag = 0.2;
	}

	/** Removes FYI values from materials */
	private void stripPre14FYIFromMaterials(Serialized sm)
	{
		for (Material m : sm.d_materials)
			m.setValue("FYI", null);
	}

	/** Attach and parse ramp associations for Materials */
	private void replacePre14MaterialRamps(Serialized sm)
	{
		System.out.println("Replacing Ramp strings with Ramp objects in pre-version 14 Materials...");

		// No legacy RampList was read, so ramps are rebuilt by parsing only the SURF records of
		// the unprocessed text into a temporary model that already holds the materials.
		if (d_legacyRampList == null)
		{
			// Any exception is printed and swallowed. If it happens before the materials are
			// copied back, sm.d_materials stays as it was read.
			try
			{
				System.out.println("Reprocessing ramps from unprocessed records...");
				String unprocessedRecords = sm.d_unprocessedRecords;
				FDSInputFile file = new FDSInputFile();
				PyroMod streamModel = new PyroMod();
				streamModel.pauseUpdates();
				streamModel.getMaterials().taskAddAll(sm.d_materials.toCollection()).run();
				HashSet restrictList = Sets.fromArrayHS(new String[]{"SURF"});
				FDSParsingInfo pi = new FDSParsingInfo(restrictList, streamModel, new Vector(), 1, false);
				file.parseRecords(unprocessedRecords, "", pi);
				sm.d_materials = streamModel.getMaterials();
				streamModel.resumeUpdates();
				streamModel.release();
			}
			catch (Exception x)
			{ x.printStackTrace(); }
		}
		else
		{
			Collection ramps = Material.getRampTypes();

			// For each material, check for ramped properties...
			for (Material m : sm.d_materials)
			{
				for (Object ramp1 : ramps)
				{
					String ramp = (String)ramp1;
					String rampName = (String)m.getValue(ramp);

					if (rampName != null)
					{
						// Get the corresponding Ramp...
						Ramp r = d_legacyRampList.getRamp(rampName);

						if (r != null)
							m.setValue(ramp, createMaterialRampFromNewContext(r, ramp));
						else
							m.setValue(ramp, null);
					}
				}

				// Now recalc the profile path for the current material.
				m.recalcProfilePath();
			}

			// Cleared so that a later readModel on this stream does not reuse ramps from an
			// earlier model.
			d_legacyRampList = null;
		}
	}

	private Ramp createMaterialRampFromNewContext(Ramp ramp, String rampType)
	{
		UnitSystem usys = FdsSISystem.getInstance();
		Material.RampInfo i = Material.getRampInfo(rampType);
		Collection records = ramp.getRecords();
		Collection newRecords = new Vector(records.size());

		for (Object obj : records)
		{
			RampRecord rec = (RampRecord)obj;
			UnitDouble t = rec.getT();
			UnitDouble f = rec.getF();

			// Values without a unit get the SI unit of the ramp type.
			t = t.getUnit() != null ? t : new UnitDouble(t.getValueNoUnit(), usys.getUnit(i.d_tUnit));
			f = f.getUnit() != null ? f : new UnitDouble(f.getValueNoUnit(), usys.getUnit(i.d_fUnit));
			newRecords.add(new RampRecord(rec.getName(), t, f, i.d_tUnit, i.d_fUnit));
		}

		return new Ramp(ramp.getName(), newRecords);
	}

	/** Merges duplicate material instances */
	private void mergePre17MaterialDuplicates(Serialized sm)
	{
		// Map each material name to the instance in the model's material list.
		System.out.println("Merging duplicate materials for pre-version 17 obstructions...");
		MaterialList materials = sm.d_materials;
		Material m;
		// A capacity equal to the list size with load factor 1.0 holds every name without a
		// rehash. When two materials share a name, the later one in the list wins.
		Map matMap = new HashMap(materials.size(), 1.0f);

		for (Iterator mI = materials.iterator(); mI.hasNext();)
		{
			m = (Material)mI.next();
			matMap.put(m.getName(), m);
		}

		// Now iterate all objects in the scene and replace their materials with the listed instance of the same name.
		DeepFDSObjectIterator dI = new DeepFDSObjectIterator(sm.d_walls);
		FDSObject o;

		while (dI.hasNext())
		{
			o = (FDSObject)dI.next();

			if (o.isUniformMaterial())
			{
				m = o.getMaterial();

				if (m == null)
					continue;

				// Try to map the material to another from the materials list by name.
				Material um = (Material)matMap.get(m.getName());

				// A name absent from the list yields null here, which differs from m, so the
				// object's material is set to null.
				if (um != m)
					o.setMaterial(um);
			}
			else
			{
				// Update each index.
				for (int i = 0; i < o.getNumFaces(); i++)
					if ((m = o.getMaterial(i)) != null)
					{
						// Try to map the material to another from the materials list by name.
						Material um = (Material)matMap.get(m.getName());

						if (um != m)
							o.setMaterial(i, um);
					}
			}
		}
	}

	/** Ensures grids have unique names */
	private void ensureUniquePre14GridNames(Serialized sm)
	{
		PyroMod streamModel = new PyroMod(sm);
		GridList grids = streamModel.getGridManager();

		// taskMakeUnique runs for each grid in turn through a temporary model built on sm, and
		// that model is released afterwards.
		for (Grid g : grids)
			grids.taskMakeUnique(g).run();

		streamModel.release();
	}

	/** Adjusts floor image zlocations as needed */
	private void updatePre17FloorImageLocations(Serialized sm)
	{
		// Iterate the floors of the serialized model.
		PyroMod streamModel = new PyroMod(sm);
		streamModel.pauseUpdates(false);

		for (Floor f : streamModel.getFloorManager())
		{
			ModelImage image = f.getBgImage();

			if (image != null)
				image.setZLocationModel(f.getBottom());
		}

		streamModel.resumeUpdates();
		streamModel.release();
	}

	/** Swaps minimums and maximums that are out of order */
	private void ensureCorrectPre17MinsAndMaxes(Serialized sm)
	{
		PyroMod streamModel = new PyroMod(sm);
		streamModel.pauseUpdates(false);
		Collection<AAlignedFDSObject> blocks = sm.d_walls.toCollection(AAlignedFDSObject.class, true);
		Collection<AUnalignedFDSObject> fblocks = sm.d_walls.toCollection(AUnalignedFDSObject.class, true);
		Collection<Vent> vents = sm.d_walls.toCollection(Vent.class, true);

		// Correct AlignedObstructions --------------------------------------------------------------------------------------------
		UnitPoint3D min, max;

		for (AAlignedFDSObject block : blocks)
		{
			min = block.getMinPoint();
			max = block.getMaxPoint();
			// rectify swaps out-of-order coordinates between min and max in place and returns true
			// if any swap happened. Only then are the points written back and a warning added.
			boolean isMinMax = Rectifier.rectify(min, max);

			if (isMinMax)
			{
				block.setMinPoint(min);
				block.setMaxPoint(max);
				addMinMaxWarning("Aligned Block", block.getName());
			}
		}

		// Correct UnalignedObstructions ------------------------------------------------------------------------------------------
		UnitDouble bottom;
		UnitDouble top;

		for (AUnalignedFDSObject block : fblocks)
		{
			bottom = block.getBottom();
			top = block.getTop();
			UnitDoubleRectifier verifier = new UnitDoubleRectifier(bottom, top);
			boolean isMinMax = verifier.rectify();

			if (isMinMax)
			{
				block.setBottom(verifier.d_p1);
				block.setTop(verifier.d_p2);
				d_warnings.addWarning(new Warning("The bottom value for the Unaligned Obstruction, " + block.getName() + ", was higher than the top value.",
						"Swapped the values so that the bottom is lower than the top."));
			}
		}

		// Correct Vents ----------------------------------------------------------------------------------------------------------
		for (Vent vent : vents)
		{
			min = vent.getMinPoint();
			max = vent.getMaxPoint();
			boolean isMinMax = Rectifier.rectify(min, max);

			if (isMinMax)
				addMinMaxWarning("Vent", vent.getName());

			// Vents get their geometry set again even when nothing was swapped.
			vent.setActualGeometry(min, max);
		}

		// Correct Grids ----------------------------------------------------------------------------------------------------------
		for (Grid g : streamModel.getGridManager())
		{
			min = g.getMinPoint();
			max = g.getMaxPoint();
			boolean isMinMax = Rectifier.rectify(min, max);

			if (isMinMax)
			{
				// A grid is rebuilt from the corrected corners with the same division count per
				// axis and the same name, then imprinted onto g rather than replacing it in the
				// grid list.
				g.imprint(new Grid(min, max, g.getXDivisions().length, g.getYDivisions().length, g.getZDivisions().length, g.getName()));
				addMinMaxWarning("Grid", g.getName());
			}
		}

		streamModel.resumeUpdates();
		streamModel.release();
	}

	/** Creates a min max magnitude warning */
	private void addMinMaxWarning(String geometryType, String geometryName)
	{
		d_warnings.addWarning(new Warning("The " + geometryType + ", \"" + geometryName + ",\" contained a minimum coordinate " +
				"that was greater than the corresponding maximum coordinate.", "Swapped the values so that the minimum is less than the maximum."));
	}

	/** Corrects pre-version 17 textures */
	private void updatePre17Textures(Serialized sm)
	{
		for (Material m : sm.d_materials)
			m.updateTextureInfo(sm.d_textures);
	}

	/**
	 * Overiden method for resolvingClass.
	 * Finds class of a stream object given it's descriptor.
	 * Allows us to massage class descriptors based on the version of 
	 * the file so that objects can be easily de-serialized from old 
	 * streams, but new data is contained by the correct serialization
	 * fields.
	 */
	protected Class resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException
	{
		String cName = osc.getName();
		long serialVersion = osc.getSerialVersionUID();
		/* Older class names are mapped to legacy container classes, which resolveObject
		 then converts into current model instances. */
		if (d_version < 12 && cName.equals("eltabex.domain.MaterialList"))
			return eltabex.legacy_2006_2.legacy.MaterialList.class;
		if (d_version < 12 && cName.equals("eltabex.domain.ReactionList"))
			return eltabex.legacy_2006_2.legacy.ReactionList.class;
		if (d_version < 13 && cName.equals("eltabex.domain.BNDFList"))
			return eltabex.legacy_2006_2.legacy.BNDFList.class;
		// This mapping is keyed on the serialVersionUID rather than the file version. Only
		// ExtraParam descriptors carrying that exact UID go to the legacy class; any other UID
		// falls through to the generic rewrite below.
		if (cName.equals("eltabex.domain.BNDFRecord$ExtraParam") && serialVersion == -3787083572685316498L)
			return eltabex.legacy_2006_2.legacy.BNDFRecord.ExtraParam.class;
		if (d_version < 13 && cName.equals("eltabex.domain.HeatDetectorList"))
			return eltabex.legacy_2006_2.legacy.HeatDetectorList.class;
		if (d_version < 14 && cName.equals("eltabex.domain.RampList"))
			return eltabex.legacy_2006_2.legacy.RampList.class;
		// Order matters here. A file below version 15 maps "eltabex.domain.Hole" to the v15 class
		// and returns before the v16 check further down, so that later Hole mapping only ever
		// applies to version 15 files.
		if (d_version < 15 && cName.equals("eltabex.domain.Hole"))
			return eltabex.legacy_2006_2.legacy.v15.Hole.class;
		if (d_version < 16 && cName.equals("eltabex.domain.AlignedHole"))
			return eltabex.legacy_2006_2.legacy.v16.AlignedHole.class;
		if (d_version < 16 && cName.equals("eltabex.domain.AlignedBlock"))
			return eltabex.legacy_2006_2.legacy.v16.AlignedBlock.class;
		if (d_version < 16 && cName.equals("eltabex.domain.AlignedBlock$AlignedBlockFace"))
			return eltabex.legacy_2006_2.legacy.v16.AlignedBlock.AlignedBlockFace.class;
		// Array descriptors use the JVM form "[L<name>;", so the face array needs its own mapping
		// apart from the element class.
		if (d_version < 16 && cName.equals("[Lpyrosim.domain.AlignedBlock$AlignedBlockFace;"))
			return eltabex.legacy_2006_2.legacy.v16.AlignedBlock.AlignedBlockFace[].class;
		if (d_version < 16 && cName.equals("eltabex.domain.Wall"))
			return eltabex.legacy_2006_2.legacy.v16.Wall.class;
		if (d_version < 16 && cName.equals("eltabex.domain.Hole"))
			return eltabex.legacy_2006_2.legacy.v16.Hole.class;
		if (d_version < 16 && cName.equals("eltabex.domain.Wall$BlockFace"))
			return eltabex.legacy_2006_2.legacy.v16.Wall.BlockFace.class;
		if (d_version < 16 && cName.equals("eltabex.domain.Hole$BlockFace"))
			return eltabex.legacy_2006_2.legacy.v16.Hole.BlockFace.class;
		if (d_version < 17 && cName.equals("eltabex.mv.MVBackgroundImage"))
			return eltabex.legacy_2006_2.legacy.v17.MVBackgroundImage.class;
		if (d_version < 17 && cName.equals("eltabex.geom.Quad"))
			return eltabex.legacy_2006_2.legacy.v17.Quad.class;
		if (d_version < 17 && cName.equals("eltabex.geom.Prism"))
			return eltabex.legacy_2006_2.legacy.v17.Prism.class;
		if (d_version < 17 && cName.equals("eltabex.domain.TextureInfo"))
			return eltabex.legacy_2006_2.legacy.v17.TextureInfo.class;
		if (d_version < 17 && cName.equals("eltabex.TextureDB"))
			return eltabex.legacy_2006_2.legacy.v17.TextureDB.class;
		if (d_version < 17 && cName.equals("eltabex.UnitPoint3D"))
			return eltabex.legacy_2006_2.legacy.v17.UnitPoint3D.class;

		if (d_version < 21 && cName.equals("thunderheadeng.units.UnitPoint3D"))
			return UnitPoint3D.class;
		if (d_version < 21 && cName.equals("[Lthunderheadeng.units.UnitPoint3D;"))
			return (new UnitPoint3D[0]).getClass();
		if (d_version < 21 && cName.equals("thunderheadeng.units.UnitPoint2D"))
			return UnitPoint2D.class;
		if (d_version < 21 && cName.equals("[Lthunderheadeng.units.UnitPoint2D;"))
			return (new UnitPoint2D[0]).getClass();

		// Inserting 2006_2 into the package paths so classes resolve correctly.
		try {
			// Any other name gets the legacy package inserted after its first segment. For
			// example, "eltabex.domain.Floor" becomes "eltabex.legacy_2006_2.domain.Floor", and
			// "thunderheadeng.units.UnitDouble" becomes
			// "eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble". If no such class exists,
			// the original descriptor is resolved unchanged.
			return Class.forName(cName.replaceFirst("eltabex.", "eltabex.legacy_2006_2.").replaceFirst("thunderheadeng.", "eltabex.legacy_2006_2.thunderheadeng."));
		} catch (ClassNotFoundException e) {
			// A class kept once, in the current tree or the toolkit, is read as that class.
			return super.resolveClass(osc);
		}
	}

	/**
	 * Overridden method for resolving the object being read.
	 * Allows us to modify the object to be returned when a given object 
	 * would be read.  This is useful for maintaining backwards compatability 
	 * with archives by returning new instances for specialized obsolete class instances.  
	 * Legacy RampLists are kept and migrated after loading.
	 */
	protected Object resolveObject(Object obj)
	{
		if (obj instanceof eltabex.legacy_2006_2.legacy.MaterialList)
			return MaterialList.fromLegacy((eltabex.legacy_2006_2.legacy.MaterialList)obj);
		if (obj instanceof eltabex.legacy_2006_2.legacy.ReactionList)
			return ReactionList.fromLegacy((eltabex.legacy_2006_2.legacy.ReactionList)obj);
		if (obj instanceof eltabex.legacy_2006_2.legacy.BNDFList)
			return BNDFList.fromLegacy((eltabex.legacy_2006_2.legacy.BNDFList)obj);
		if (obj instanceof eltabex.legacy_2006_2.legacy.HeatDetectorList)
			return HeatDetectorList.fromLegacy((eltabex.legacy_2006_2.legacy.HeatDetectorList)obj);
		// Kept for replacePre14MaterialRamps. If a stream holds several RampLists, the last one
		// read is the one used.
		if (obj instanceof RampList)
		{
			// Keep the legacy ramp list for replacePre14MaterialRamps.
			d_legacyRampList = (RampList)obj;
			return obj;
		} // Legacy extra params are returned unchanged.
		else if (obj instanceof BNDFRecord.ExtraParam)
			return obj;

		// A v15 Hole is upgraded in two steps: first to the v16 AlignedHole, then to the current
		// domain AlignedHole.
		if (obj instanceof eltabex.legacy_2006_2.legacy.v15.Hole)
		{
			// Convert v15 Hole -> v16 AlignedHole -> current AlignedHole
			eltabex.legacy_2006_2.legacy.v15.Hole hole = (eltabex.legacy_2006_2.legacy.v15.Hole)obj;
			AlignedHole ahole = AlignedHole.fromLegacy(hole);
			return eltabex.legacy_2006_2.domain.AlignedHole.fromLegacy(ahole);
		}
		if (obj instanceof AlignedHole)
			return eltabex.legacy_2006_2.domain.AlignedHole.fromLegacy((AlignedHole)obj);
		if (obj instanceof AlignedBlock)
			return eltabex.legacy_2006_2.domain.AlignedBlock.fromLegacy((AlignedBlock)obj);
		if (obj instanceof eltabex.legacy_2006_2.legacy.v16.Hole)
			return eltabex.legacy_2006_2.domain.Hole.fromLegacy((eltabex.legacy_2006_2.legacy.v16.Hole)obj);
		if (obj instanceof eltabex.legacy_2006_2.legacy.v16.Wall)
			return eltabex.legacy_2006_2.domain.Wall.fromLegacy((eltabex.legacy_2006_2.legacy.v16.Wall)obj);
		if (obj instanceof eltabex.legacy_2006_2.legacy.v17.MVBackgroundImage)
			return FileModelImage.fromLegacy((eltabex.legacy_2006_2.legacy.v17.MVBackgroundImage)obj);
		if (obj instanceof eltabex.legacy_2006_2.legacy.v17.Quad)
			return eltabex.legacy_2006_2.geom.Quad.fromLegacy((eltabex.legacy_2006_2.legacy.v17.Quad)obj);
		if (obj instanceof eltabex.legacy_2006_2.legacy.v17.Prism)
			return eltabex.legacy_2006_2.geom.Prism.fromLegacy((eltabex.legacy_2006_2.legacy.v17.Prism)obj);
		if (obj instanceof eltabex.legacy_2006_2.legacy.v17.TextureDB)
			return TextureDB.fromLegacy((eltabex.legacy_2006_2.legacy.v17.TextureDB)obj);
		if (obj instanceof eltabex.legacy_2006_2.legacy.v17.UnitPoint3D)
			return UnitPoint3D.fromLegacy((eltabex.legacy_2006_2.legacy.v17.UnitPoint3D)obj);

		return obj;
	}

	/** Renames the pre-version 8 Block class to AlignedBlock.
	 */
	public String readUTF() throws IOException
	{
		String s = super.readUTF();
		String news = s;

		// Replace the Block classpath with the AlignedBlock one.
		if (d_version < 8)
		{
			// Both the dotted class name and the slash-separated path form are renamed. Any other
			// string passes through unchanged, as does every string in files of version 8 or
			// later.
			if ("eltabex.domain.Block".equals(s))
			{
				news = "eltabex.domain.AlignedBlock";
				System.out.println("Replaced \"" + s + "\" with \"" + news + "\"");
			}
			else if ("eltabex/domain/Block".equals(s))
			{
				news = "eltabex/domain/AlignedBlock";
				System.out.println("Replaced \"" + s + "\" with \"" + news + "\"");
			}
		}
		return news;
	}
	/** File format version */
	private int d_version;
	/** Legacy RampList read from the stream, if present */
	private RampList d_legacyRampList = null;
	/** Warnings about geometry corrected during migration. */
	private final WarningReport<Warning> d_warnings;
	{
		// This runs after super(is) and before the constructor body, so the report exists before
		// readModel adds warnings to it.
		d_warnings = new WarningReport(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);
	}
}
