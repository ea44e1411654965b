/*
 * Converts a model held in the 2006.2 classes into the 2012.1 classes, turning FDS 4 records into
 * FDS 5 ones. fromLegacy drives the steps in a fixed order: parameters, textures, one surface per
 * material, reactions, meshes, floors, geometry, outputs and devices. Surfaces must exist before
 * geometry, because objects find them through d_surfaces. Meshes must exist before geometry,
 * because vents read target.grids for MB. Records with no 2012.1 object are written as FDS 5 text
 * into d_kept, which becomes the model's additional records. Every loss is reported to the warning
 * report.
 */
package eltabex.io.eltabexV4V5;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.domain.AFDS4Record;
import eltabex.legacy_2006_2.domain.AUnalignedFDSObject;
import eltabex.legacy_2006_2.domain.AbstractFDSObject;
import eltabex.legacy_2006_2.domain.ActivationEventList;
import eltabex.legacy_2006_2.domain.AlignedBlock;
import eltabex.legacy_2006_2.domain.AlignedHole;
import eltabex.legacy_2006_2.domain.BNDFRecord;
import eltabex.legacy_2006_2.domain.FDSComposite;
import eltabex.legacy_2006_2.domain.HeatDetector;
import eltabex.legacy_2006_2.domain.IFDSRenderable;
import eltabex.legacy_2006_2.domain.IsofRecord;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.PartRecord;
import eltabex.legacy_2006_2.domain.Ramp;
import eltabex.legacy_2006_2.domain.RampRecord;
import eltabex.legacy_2006_2.domain.ReacRecord;
import eltabex.legacy_2006_2.domain.SlcfRecord;
import eltabex.legacy_2006_2.domain.SmodRecord;
import eltabex.legacy_2006_2.domain.SprkRecord;
import eltabex.legacy_2006_2.domain.ThcpRecord;
import eltabex.legacy_2006_2.domain.Vent;
import eltabex.legacy_2012_1.domain.Floor;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.Serialized;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.devices.Device;
import eltabex.legacy_2012_1.domain.devices.DeviceProp;
import eltabex.legacy_2012_1.domain.geom.AFDSObject;
import eltabex.legacy_2012_1.domain.geom.Hole;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;
import eltabex.legacy_2012_1.domain.geom.Obstruction;
import eltabex.legacy_2012_1.domain.output.Isosurface;
import eltabex.legacy_2012_1.domain.output.PlanarSlice;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.reaction.Reaction;
import eltabex.legacy_2012_1.domain.texture.Texture;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Converts a 2006.2 model (read from a 2006.2 file, or filled by an FDS 4 import) into a 2012.1
 * model: FDS 4 records become their FDS 5 forms (GRID and PDIM a MESH, SURF thermal properties a
 * MATL, THCP, SPRK, HEAT and SMOD devices with their properties, PL3D the Plot3D quantities...).
 * What FDS 5 has no place for is reported as a warning.
 */
public class Convert
{
	/**
	 * Unit system whose time, temperature, velocity, pressure and per-kind units give the numbers
	 * that are written into FDS 5 fields.
	 */
	private static final UnitSystem FDS = FdsSISystem.getInstance();

	/** FDS 4 SURF fields FDS 5 SURF has under the same or another name. */
	private static final Map<String, String> SURF_FIELDS = new LinkedHashMap<>();
	/** FDS 4 SURF fields that become fields of the surface's MATL. */
	private static final Map<String, String> MATL_FIELDS = new LinkedHashMap<>();
	/** FDS 4 MISC fields FDS 5 MISC has under the same or another name. */
	private static final Map<String, String> MISC_FIELDS = new LinkedHashMap<>();

	static {
		// These fields keep their name; the puts below rename the rest, e.g. FDS 4 TMPWAL becomes
		// FDS 5 TMP_FRONT.
		for (String f : new String[] { "HRRPUA", "TAU_Q", "VEL", "TAU_V", "VOLUME_FLUX", "VEL_T", "PROFILE", "PLE", "Z0", "EMISSIVITY",
			"BACKING", "ADIABATIC", "E_COEFFICIENT", "PART_ID", "NPPC", "BURN_AWAY" })
			SURF_FIELDS.put(f, f);
		SURF_FIELDS.put("TMPWAL", "TMP_FRONT");
		SURF_FIELDS.put("TMPWAL0", "TMP_INNER");
		SURF_FIELDS.put("HEAT_FLUX", "NET_HEAT_FLUX");
		// The MATL keys are used by surface(); HEAT_OF_VAPORIZATION is the one whose name changes,
		// to HEAT_OF_REACTION.
		MATL_FIELDS.put("KS", "CONDUCTIVITY");
		MATL_FIELDS.put("C_P", "SPECIFIC_HEAT");
		MATL_FIELDS.put("DENSITY", "DENSITY");
		MATL_FIELDS.put("HEAT_OF_VAPORIZATION", "HEAT_OF_REACTION");
		MATL_FIELDS.put("HEAT_OF_COMBUSTION", "HEAT_OF_COMBUSTION");
		// Only MISC extras listed here reach FDS 5; params() warns for the other extras except
		// RENDER_FILE and DATABASE*.
		for (String f : new String[] { "SURF_DEFAULT", "GVEC", "ISOTHERMAL", "RADIATION", "BACKGROUND_SPECIES", "BAROCLINIC",
			"DT0DZ", "POROUS_FLOOR", "LAPSE_RATE", "RESTART" })
			MISC_FIELDS.put(f, f);
		MISC_FIELDS.put("GAUGE_TEMPERATURE", "TMPA");
	}

	/**
	 * Folder searched for "<make>.spk" by sprinkler(); with null no file is read and every make
	 * gets a warning.
	 */
	private final File d_dataDir;
	private final WarningReport<Warning> d_warnings;
	/**
	 * FDS 5 record text built up by keep(), trn() and unplaced slices; fromLegacy puts it ahead of
	 * the model's old additional records.
	 */
	private final StringBuilder d_kept = new StringBuilder();
	/**
	 * Surfaces made by surface(), keyed by material name, so that surfaceOf() finds the converted
	 * surface for a block or vent material.
	 */
	private final Map<String, Surface> d_surfaces = new HashMap<>();
	/**
	 * Counts the TIME devices made by events(), which names them Timer1, Timer2 and so on.
	 */
	private int d_timeDevices;

	/**
	 * @param dataDir  the program's FDS folder, holding the FDS 4 sprinkler files (MAKE.spk); may be null
	 * @param warnings receives what FDS 5 has no place for
	 */
	public Convert(File dataDir, WarningReport<Warning> warnings)
	{
		d_dataDir = dataDir;
		d_warnings = warnings;
	}

	/** Fills {@code target} with the contents of {@code legacy}; @return {@code target} */
	public Serialized fromLegacy(Serialized target, eltabex.legacy_2006_2.Serialized legacy)
	{
		// The wrapper is released in the finally block, so it is released even when a conversion
		// step throws.
		PyroMod model = new PyroMod(legacy);
		try {
			params(target, legacy);
			textures(target, legacy);
			// Runs before group() and devices(), since object() resolves block and vent materials
			// through d_surfaces.
			for (Material m : legacy.d_materials)
				surface(target, m);
			reactions(target, legacy);
			// Must come before group(): meshBound() gives a vent an MB only when target.grids
			// holds exactly one mesh.
			grids(target, legacy);
			for (eltabex.legacy_2006_2.domain.Floor f : legacy.d_floors.values())
				target.floors.add(new Floor(f.getName(), f.getBottom(), new UnitDouble(0, SI.METER),
					f.getTop().sub(f.getBottom())));
			// The root wall group becomes the top of target.obstructions, with sub-groups kept as
			// sub-groups.
			group(target, target.obstructions, legacy.d_walls);
			outputs(target, legacy);
			devices(target, legacy);
			// FDS 4 PART records have no 2012.1 object; each is written to the additional records
			// under its FDS 4 field names.
			for (PartRecord p : legacy.d_partList)
				keep("PART", p, null);
			// A RADI record is written only when the FDS 4 one exists and has at least one value.
			if (legacy.d_radiRecord != null && !legacy.d_radiRecord.getValues().isEmpty()) {
				// FDS 5's RADI has FDS 4's fields under the same names.
				FDS5Params radi = new FDS5Params();
				for (Map.Entry<String, Object> e : legacy.d_radiRecord.getValues().entrySet())
					radi.put(e.getKey(), e.getValue());
				target.simParams.setRecord("RADI", radi.toProps());
			}
			// Warns only when PIPE holds at least one non-null value; a record whose values are
			// all null is passed over silently.
			if (!legacy.d_pipeRecord.getValues().isEmpty() && legacy.d_pipeRecord.getValues().values().stream().anyMatch(v -> v != null))
				warn(Intl.intl("The sprinkler pipe (PIPE) has no FDS 5 form."), Intl.intl("Left out of the converted model."));
		} finally {
			model.release();
		}
		// Null old records count as empty text, so no warning is given and nothing is appended.
		String old = legacy.d_unprocessedRecords != null ? legacy.d_unprocessedRecords.trim() : "";
		if (!old.isEmpty())
			warn(Intl.intl("The additional FDS 4 records of the model are kept as written; check them for FDS 6."),
				Intl.intl("Kept in the additional records section."));
		// Converted records come first and the old text follows with a newline; e.g. empty d_kept
		// and old "&X /" give "&X /\n".
		target.unprocessedRecords = d_kept + (old.isEmpty() ? "" : old + "\n");
		return target;
	}

	private void warn(String warning, String action)
	{
		d_warnings.addWarning(new Warning(warning, action));
	}

	/** Adds an FDS 4 record, converted field by field to FDS 5, to the additional records. */
	private void keep(String type, AFDS4Record rec, Map<String, String> renames)
	{
		// Keys absent from renames, or all keys when renames is null, keep their FDS 4 name.
		FDS5Params p = new FDS5Params();
		for (Map.Entry<String, Object> e : rec.getValues().entrySet())
			p.put(renames != null && renames.containsKey(e.getKey()) ? renames.get(e.getKey()) : e.getKey(), e.getValue());
		d_kept.append(p.record(type));
	}

	// HEAD, TIME, MISC

	private void params(Serialized target, eltabex.legacy_2006_2.Serialized s)
	{
		FDS5Params head = new FDS5Params().put("TITLE", s.d_headRecord.getValue("TITLE"));
		if (!head.isEmpty())
			target.simParams.setRecord("HEAD", head.toProps());
		// TIME is always written: T_END from the end time and DT from the initial step, both in
		// the FDS time unit.
		target.simParams.setRecord("TIME", new FDS5Params().put("T_END", s.d_simulationEndTime, FDS.getTimeUnit())
			.put("DT", s.d_initialTimeStep, FDS.getTimeUnit()).toProps());
		FDS5Params misc = new FDS5Params();
		// DNS is written only for a DNS simulation; any other type leaves the FDS 5 default.
		if (s.d_simulationType == eltabex.legacy_2006_2.io.FDSInputRecord.SIMTYPE_DNS)
			misc.put("DNS", true);
		misc.put("TMPA", s.d_ambientTemp, FDS.getTempUnit());
		// A TMPO equal to TMPA is dropped silently, because TMPA already gives that value.
		if (s.d_outsideTemp != null && !s.d_outsideTemp.equals(s.d_ambientTemp))
			warn(String.format(Intl.intl("The outside temperature TMPO=%s has no FDS 5 form."), s.d_outsideTemp),
				Intl.intl("Ambient temperature TMPA used outside."));
		// The initial velocity vector is split into U0, V0 and W0 in the FDS velocity unit.
		if (s.d_initVel != null) {
			misc.put("U0", s.d_initVel.x(FDS.getVelocityUnit()));
			misc.put("V0", s.d_initVel.y(FDS.getVelocityUnit()));
			misc.put("W0", s.d_initVel.z(FDS.getVelocityUnit()));
		}
		misc.put("P_INF", s.d_ambientPressure, FDS.getAmbientPressureUnit());
		// SC, PR and CSMAG are written only when they differ exactly from the FDS 4 reader's
		// defaults.
		if (s.d_schmidt != eltabex.legacy_2006_2.io.FDSInputRecord.DEF_SC)
			misc.put("SC", s.d_schmidt);
		if (s.d_prandtl != eltabex.legacy_2006_2.io.FDSInputRecord.DEF_PR)
			misc.put("PR", s.d_prandtl);
		if (s.d_smag != eltabex.legacy_2006_2.io.FDSInputRecord.DEF_CSMAG)
			misc.put("CSMAG", s.d_smag);
		// Mapped extras are renamed into MISC. RENDER_FILE and DATABASE* keys are dropped without
		// a warning, and any other key is dropped with one.
		for (Map.Entry<String, Object> e : s.d_miscExtras.entrySet()) {
			if (MISC_FIELDS.containsKey(e.getKey()))
				misc.put(MISC_FIELDS.get(e.getKey()), e.getValue());
			else if (!e.getKey().equals("RENDER_FILE") && !e.getKey().startsWith("DATABASE"))
				warn(String.format(Intl.intl("MISC %s has no FDS 5 form."), e.getKey()), Intl.intl("Left out of the converted model."));
		}
		// Each row pairs a field name with its value; only non-null values lead to a warning.
		for (Object[] dropped : new Object[][] { { "NPPS", s.d_partNpps }, { "DTCORE", s.d_dtcore }, { "DTSAM_PART", s.d_partDtsam },
			{ "DTPAR", s.d_partDtpar }, { "DTSPAR", s.d_sprkDtspar } }) {
			if (dropped[1] != null)
				warn(String.format(Intl.intl("MISC %s has no FDS 5 form."), dropped[0]), Intl.intl("Left out of the converted model."));
		}
		if (!misc.isEmpty())
			target.simParams.setRecord("MISC", misc.toProps());
		FDS5Params dump = new FDS5Params();
		// NFRAMES is written only when it is not the FDS 4 default. The Plot3D sampling interval
		// moves from PL3D DTSAM to DUMP DT_PL3D.
		if (s.d_numFrames != eltabex.legacy_2006_2.io.FDSInputRecord.DEF_NUM_FRAMES)
			dump.put("NFRAMES", s.d_numFrames);
		dump.put("DT_PL3D", s.d_pl3dRecord.getValue("DTSAM"));
		if (!dump.isEmpty())
			target.simParams.setRecord("DUMP", dump.toProps());
	}

	// Surfaces, materials, reactions

	private void textures(Serialized target, eltabex.legacy_2006_2.Serialized s)
	{
		// An image is copied only when bytes exist for the name, but the default width and height
		// are set for every name.
		for (String name : s.d_textures.names()) {
			byte[] bytes = s.d_textures.getImageBytes(name);
			if (bytes != null)
				target.textures.setTexture(name, new Texture(name,
					eltabex.legacy_2012_1.thunderheadeng.image.Image.load(name, bytes)));
			eltabex.legacy_2006_2.domain.TextureInfo info = s.d_textures.getDefaultInfo(name);
			target.textures.setDefaultInfo(name, new TextureInfo(name, info.getWidth(), info.getHeight()));
		}
	}

	/**
	 * Makes the surface of a material: FDS 5 SURF fields, and a MATL of the material's thermal
	 * properties (with THICKNESS from DELTA) when it has them.
	 */
	private void surface(Serialized target, Material m)
	{
		eltabex.legacy_2006_2.domain.TextureInfo tex = m.getTextureInfo();
		// The FDS 4 reader gives a SURF without RGB the inert surface's colour; FDS 6 then has its own default.
		Color color = Color.LIGHT_GRAY.equals(m.getColor()) ? null : m.getColor();
		Surface surf = new Surface(m.getName(), color,
			tex != null ? new TextureInfo(tex.getTexID(), tex.getWidth(), tex.getHeight()) : null);
		FDS5Params sp = new FDS5Params();
		FDS5Params mp = new FDS5Params();
		Map<String, eltabex.legacy_2012_1.domain.Ramp> surfRamps = new LinkedHashMap<>();
		Map<String, eltabex.legacy_2012_1.domain.Ramp> matlRamps = new LinkedHashMap<>();
		// Ramps go by key: RAMP_Q and RAMP_V stay on the SURF, and RAMP_KS and RAMP_C_P become the
		// MATL's CONDUCTIVITY_RAMP and SPECIFIC_HEAT_RAMP. Scalars go to SURF or MATL by the field
		// maps, DELTA becomes THICKNESS in metres, and PHASE and FYI are dropped silently. Every
		// other key is warned about through dropped().
		for (String key : m.getUsedKeys()) {
			Object v = m.getValue(key);
			if (v instanceof Ramp) {
				// Converts the ramp's points with the time and value unit kinds that Material
				// gives for this ramp key.
				eltabex.legacy_2012_1.domain.Ramp r = ramp((Ramp) v, Material.getRampInfo(key));
				if (key.equals("RAMP_Q") || key.equals("RAMP_V"))
					surfRamps.put(key, r);
				else if (key.equals("RAMP_KS"))
					matlRamps.put("CONDUCTIVITY_RAMP", r);
				else if (key.equals("RAMP_C_P"))
					matlRamps.put("SPECIFIC_HEAT_RAMP", r);
				else
					dropped(m, key);
			} else if (SURF_FIELDS.containsKey(key))
				sp.put(SURF_FIELDS.get(key), v, unit(key));
			else if (MATL_FIELDS.containsKey(key))
				mp.put(MATL_FIELDS.get(key), v, unit(key));
			else if (key.equals("DELTA"))
				sp.put("THICKNESS", v, SI.METER);
			else if (!key.equals("PHASE") && !key.equals("FYI"))
				dropped(m, key);
		}
		// A MATL is made only when at least one MATL field or ramp was found. Material "Wood" gets
		// "Wood MATL", which the SURF then names in MATL_ID.
		if (!mp.isEmpty() || !matlRamps.isEmpty()) {
			String matlName = m.getName() + " MATL";
			eltabex.legacy_2012_1.domain.boundcond.mat.Material matl = new eltabex.legacy_2012_1.domain.boundcond.mat.Material(matlName);
			matl.setParams(mp.toProps());
			matl.setRamps(matlRamps);
			target.matmgr.add(matl);
			sp.put("MATL_ID", matlName);
			// Checked after the loop because DELTA goes to the SURF's THICKNESS, not to the MATL.
			if (m.getValue("DELTA") == null)
				warn(String.format(Intl.intl("Material %s has thermal properties but no thickness (DELTA)."), m.getName()),
					Intl.intl("FDS uses its default thickness."));
		}
		surf.setParams(sp.toProps());
		surf.setRamps(surfRamps);
		target.surfmgr.add(surf);
		// Keyed by the FDS 4 material name, which surfaceOf() looks up when converting blocks and
		// vents.
		d_surfaces.put(m.getName(), surf);
	}

	private void dropped(Material m, String key)
	{
		warn(String.format(Intl.intl("SURF %1$s of material %2$s has no FDS 5 form."), key, m.getName()),
			Intl.intl("Left out of the converted model."));
	}

	private static Unit unit(String key)
	{
		// Null when Material has no value info for the key; the value is then put without a unit.
		Material.ValueInfo info = Material.getValueInfo(key);
		return info != null ? FDS.getUnit(info.d_unitKind) : null;
	}

	private static eltabex.legacy_2012_1.domain.Ramp ramp(Ramp r, Material.RampInfo info)
	{
		List<double[]> points = new ArrayList<>();
		for (RampRecord p : r.getRecords())
			points.add(new double[] { p.getT().getValue(FDS.getUnit(info.d_tUnit)), p.getF().getValue(FDS.getUnit(info.d_fUnit)) });
		return new eltabex.legacy_2012_1.domain.Ramp(r.getName(), points);
	}

	/** @return the surface of a material (predefined ones by name) */
	private Surface surfaceOf(Serialized target, Material m)
	{
		// A null material gives a null surface, which then reaches the Obstruction or Vent as is.
		if (m == null)
			return null;
		Surface s = d_surfaces.get(m.getName());
		// Materials not converted by surface() are looked up by name in the target's surfaces.
		return s != null ? s : target.surfmgr.get(m.getName());
	}

	/** FDS 4 REAC fields FDS 5 REAC has under the same name. */
	private static final String[] REAC_FIELDS = { "SOOT_YIELD", "CO_YIELD", "EPUMO2", "Y_F_INLET", "Y_O2_INFTY", "X_O2_LL",
		"HEAT_OF_COMBUSTION", "CRITICAL_FLAME_TEMPERATURE", "IDEAL", "SOOT_H_FRACTION", "FYI" };

	/**
	 * The reaction MISC REACTION names (or the only one) becomes the FDS 5 REAC; FDS 5 has one.
	 * FDS 4's stoichiometric coefficients (NU_O2, NU_CO2, NU_H2O, defaults those of propane) become
	 * the fuel's C, H and O atoms, and what MW_FUEL holds beyond them its N atoms. A REACTION that
	 * no REAC of the file defines names one of FDS 4's predefined reactions, which becomes a REAC
	 * of that FUEL; a model that burns (HRRPUA) without any gets FDS 4's default, propane.
	 */
	private void reactions(Serialized target, eltabex.legacy_2006_2.Serialized s)
	{
		// The REACTION named in MISC is used when set; otherwise a lone REAC is used; otherwise
		// none is chosen, and every REAC gets the warning below.
		ReacRecord chosen = s.d_reaction != null ? s.d_reactions.get(s.d_reaction) : s.d_reactions.size() == 1
			? s.d_reactions.iterator().next() : null;
		for (ReacRecord r : s.d_reactions) {
			if (r != chosen) {
				warn(String.format(Intl.intl("Reaction %s is not the one the simulation uses."), r.getID()),
					Intl.intl("Left out of the converted model."));
				continue;
			}
			// An empty FDS 4 ID gives a reaction with a null name; the FUEL is then called "FUEL".
			Reaction reac = new Reaction(r.getID().isEmpty() ? null : r.getID());
			FDS5Params p = new FDS5Params();
			Map<String, Object> v = r.getValues();
			// Atom balance of fuel + NU_O2 O2 -> NU_CO2 CO2 + NU_H2O H2O. With propane's defaults
			// (3, 4, 5, 44.097): c=3, h=8, o=6+4-10=0, and rest = 44.097-(36.0321+8.06352) ≈
			// 0.0014. So no O or N is written.
			if (v.containsKey("NU_O2") || v.containsKey("NU_CO2") || v.containsKey("NU_H2O") || v.containsKey("MW_FUEL")) {
				double c = number(v.get("NU_CO2"), 3);
				double h = 2 * number(v.get("NU_H2O"), 4);
				double o = 2 * c + h / 2 - 2 * number(v.get("NU_O2"), 5);
				double rest = number(v.get("MW_FUEL"), 44.097) - (12.0107 * c + 1.00794 * h + 15.9994 * o);
				p.put("FUEL", r.getID().isEmpty() ? "FUEL" : r.getID()).put("C", c).put("H", h);
				if (Math.abs(o) > 1e-6)
					p.put("O", o);
				// More than half an atomic mass unit left over is taken as nitrogen, e.g. rest
				// 14.0067 gives N=1. A shortfall beyond that, or negative oxygen, cannot be a
				// formula and is warned about instead.
				if (rest > 0.5)
					p.put("N", rest / 14.0067);
				else if (rest < -0.5 || o < -1e-6)
					warn(String.format(Intl.intl("The fuel of reaction %s (NU_O2, NU_CO2, NU_H2O, MW_FUEL) has no consistent formula."),
						r.getID()), Intl.intl("Check the fuel's C, H and O in the converted model."));
			} else
				p.put("FUEL", "PROPANE");
			for (String f : REAC_FIELDS)
				p.put(f, v.get(f));
			// Every field not used above (ID, NU_*, MW_FUEL or REAC_FIELDS) is reported as
			// dropped.
			for (String f : v.keySet()) {
				if (!f.equals("ID") && !f.startsWith("NU_") && !f.equals("MW_FUEL") && !Arrays.asList(REAC_FIELDS).contains(f))
					warn(String.format(Intl.intl("REAC %1$s of reaction %2$s has no FDS 5 form."), f, r.getID()),
						Intl.intl("Left out of the converted model."));
			}
			reac.setParams(p.toProps());
			target.reactions.add(reac);
		}
		// The named reaction matched no REAC of the file, so its name, upper-cased, is taken as an
		// FDS 5 fuel name.
		if (chosen == null && s.d_reaction != null && !s.d_reaction.isEmpty()) {
			Reaction reac = new Reaction(s.d_reaction);
			reac.setParams(new FDS5Params().put("FUEL", s.d_reaction.toUpperCase()).toProps());
			target.reactions.add(reac);
			warn(String.format(Intl.intl("Reaction %s is one of FDS 4's predefined reactions."), s.d_reaction),
				Intl.intl("Converted to a reaction of the fuel of that name."));
		} else if (chosen == null && burns(s)) {
			Reaction reac = new Reaction("PROPANE");
			reac.setParams(new FDS5Params().put("FUEL", "PROPANE").toProps());
			target.reactions.add(reac);
			warn(Intl.intl("The model burns but names no reaction; FDS 4 then used propane."),
				Intl.intl("Added a propane reaction."));
		}
	}

	/** @return whether a surface of the model releases heat */
	private static boolean burns(eltabex.legacy_2006_2.Serialized s)
	{
		// A material counts as burning when it has HRRPUA or HEAT_OF_COMBUSTION set, whatever the
		// value.
		for (Material m : s.d_materials) {
			if (m.getValue("HRRPUA") != null || m.getValue("HEAT_OF_COMBUSTION") != null)
				return true;
		}
		return false;
	}

	private static double number(Object v, double def)
	{
		// A UnitDouble gives its bare number; null or any other non-number gives def.
		if (v instanceof UnitDouble)
			return ((UnitDouble) v).getValueNoUnit();
		return v instanceof Number ? ((Number) v).doubleValue() : def;
	}

	// Meshes

	/** GRID and PDIM become a MESH; stretched cells are kept as TRNX, TRNY, TRNZ records. */
	private void grids(Serialized target, eltabex.legacy_2006_2.Serialized s)
	{
		// Mesh numbers start at 1 in d_grids order and are written as MESH_NUMBER in the TRN
		// records.
		int number = 0;
		for (eltabex.legacy_2006_2.domain.Grid g : s.d_grids) {
			number++;
			Point3d min = g.getMinPoint().getPoint3dValue(SI.METER), max = g.getMaxPoint().getPoint3dValue(SI.METER);
			UnitDouble[][] divs = { g.getXDivisions(), g.getYDivisions(), g.getZDivisions() };
			// The cell count on each axis is the length of that axis's list of cell widths.
			target.grids.add(new Grid(g.getName(), new AABoxGeom(min, max, 0),
				new int[] { divs[0].length, divs[1].length, divs[2].length }, null));
			double[] lo = { min.x, min.y, min.z }, hi = { max.x, max.y, max.z };
			for (int a = 0; a < 3; a++)
				trn("TRN" + "XYZ".charAt(a), number, lo[a], hi[a], divs[a]);
		}
	}

	private void trn(String type, int mesh, double lo, double hi, UnitDouble[] divs)
	{
		// Where cell i's width differs from cell i+1's, the boundary after cell i is written with
		// CC, its place in a uniform mesh, and PC, its true place. E.g. lo 0, hi 4, widths 1,1,2:
		// i=1 gives CC=4*2/3≈2.667 and PC=2. Uniform widths write nothing.
		int n = divs.length;
		double pos = lo;
		for (int i = 0; i + 1 < n; i++) {
			double w = divs[i].getValue(SI.METER);
			pos += w;
			if (w != divs[i + 1].getValue(SI.METER))
				d_kept.append(new FDS5Params().put("CC", lo + (hi - lo) * (i + 1) / n).put("PC", pos).put("MESH_NUMBER", mesh)
					.record(type));
		}
	}

	// Geometry

	/** Converts a group's objects into {@code parent}; sub-groups become sub-groups. */
	private void group(Serialized target, ModelComposite parent, FDSComposite group)
	{
		// Children that are neither groups nor FDS objects are skipped without a warning.
		for (Object child : group) {
			if (child instanceof FDSComposite) {
				ModelComposite sub = new ModelComposite(((FDSComposite) child).getName());
				parent.add(sub);
				group(target, sub, (FDSComposite) child);
			} else if (child instanceof AUnalignedFDSObject) {
				AUnalignedFDSObject u = (AUnalignedFDSObject) child;
				List<IFDSRenderable> blocks = new ArrayList<>();
				// Without a fragment generator the list stays empty, so an empty sub-group is
				// added and the warning counts 0 blocks.
				if (u.getInteriorFragGenerator() != null)
					u.getInteriorFragGenerator().generateFrags(blocks);
				ModelComposite sub = new ModelComposite(u.getName());
				parent.add(sub);
				for (IFDSRenderable b : blocks)
					object(target, sub, (AbstractFDSObject) b);
				warn(String.format(Intl.intl("%1$s %2$s is not a box."), u.getTypeDescription(), u.getName()),
					String.format(Intl.intl("Converted to the %d blocks FDS 4 made of it."), blocks.size()));
			} else if (child instanceof AbstractFDSObject)
				object(target, parent, (AbstractFDSObject) child);
		}
	}

	private void object(Serialized target, ModelComposite parent, AbstractFDSObject o)
	{
		Point3d min = o.getMinPoint().getPoint3dValue(SI.METER), max = o.getMaxPoint().getPoint3dValue(SI.METER);
		AFDSObject obj;
		FDS5Params p = new FDS5Params();
		if (o instanceof AlignedBlock) {
			AlignedBlock b = (AlignedBlock) o;
			Surface[] surfs;
			// A uniform block gets one surface; otherwise there is one surface per face, in the
			// block's own face order 0 to 5.
			if (b.isUniformMaterial())
				surfs = new Surface[] { surfaceOf(target, b.getMaterial()) };
			else {
				surfs = new Surface[6];
				for (int i = 0; i < 6; i++)
					surfs[i] = surfaceOf(target, b.getMaterial(i));
			}
			obj = new Obstruction(o.getName(), new AABoxGeom(min, max, 0), surfs);
			// PERMIT_HOLE and SAWTOOTH are written only when false and THICKEN only when true;
			// other cases leave the FDS default.
			if (!b.permitsHole())
				p.put("PERMIT_HOLE", false);
			if (!b.isSawtoothed())
				p.put("SAWTOOTH", false);
			if (b.isThickened())
				p.put("THICKEN", true);
		} else if (o instanceof AlignedHole || o instanceof eltabex.legacy_2006_2.domain.Hole) {
			obj = new Hole(o.getName(), new AABoxGeom(min, max, 0));
		} else if (o instanceof Vent) {
			Vent v = (Vent) o;
			eltabex.legacy_2012_1.domain.geom.Vent vent = new eltabex.legacy_2012_1.domain.geom.Vent(o.getName(),
				surfaceOf(target, v.getMaterial()), rect(min, max));
			if (v.getNormal() != null)
				vent.setNormal(v.getNormal().getVector3dValue(SI.METER));
			p.put("MB", meshBound(target, min, max));
			obj = vent;
		} else {
			return;
		}
		if (o.getColor() != null)
			obj.setColors(o.getColor());
		obj.setVisible(o.isVisible());
		// Runs before setParams so that the DEVC_ID it puts into p reaches the object.
		events(target, o, p, min, max);
		obj.setParams(p.toProps());
		parent.add(obj);
	}

	private static final String[] MESH_BOUNDS = { "XMIN", "XMAX", "YMIN", "YMAX", "ZMIN", "ZMAX" };

	/**
	 * @return the side of the only mesh that a vent covers whole (what an FDS 4 CB vent was,
	 *         FDS 5's MB), or null
	 */
	private static String meshBound(Serialized target, Point3d min, Point3d max)
	{
		// MB names a side of the single mesh, so with zero or several meshes no side is given.
		if (target.grids.size() != 1)
			return null;
		thunderheadeng.geometry.AABox box = target.grids.iterator().next().getGeom().getBoundingBox(new thunderheadeng.geometry.AABox());
		double[] lo = { min.x, min.y, min.z }, hi = { max.x, max.y, max.z };
		double[] glo = { box.getMinX(), box.getMinY(), box.getMinZ() }, ghi = { box.getMaxX(), box.getMaxY(), box.getMaxZ() };
		// For each axis on which the vent is flat, the vent must match the mesh's extent on the
		// other two axes within 1e-9. Its plane then picks the side; e.g. mesh x 0..10 and a vent
		// at x=10 covering y and z give "XMAX".
		for (int a = 0; a < 3; a++) {
			if (hi[a] - lo[a] > 1e-9)
				continue;
			boolean whole = true;
			for (int b = 0; b < 3; b++) {
				if (b != a && (Math.abs(lo[b] - glo[b]) > 1e-9 || Math.abs(hi[b] - ghi[b]) > 1e-9))
					whole = false;
			}
			if (whole && Math.abs(lo[a] - glo[a]) < 1e-9)
				return MESH_BOUNDS[2 * a];
			if (whole && Math.abs(lo[a] - ghi[a]) < 1e-9)
				return MESH_BOUNDS[2 * a + 1];
		}
		return null;
	}

	private static eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle rect(Point3d min, Point3d max)
	{
		double[] lo = { min.x, min.y, min.z }, hi = { max.x, max.y, max.z };
		// The normal axis is the one with the smallest extent. Starting from z, a tie with z stays
		// on z; any other tie goes to the lower axis.
		int axis = 2;
		for (int a = 0; a < 3; a++) {
			if (hi[a] - lo[a] < hi[axis] - lo[axis])
				axis = a;
		}
		// u and v are the other two axes in increasing order, e.g. axis 1 gives u=0 and v=2.
		int u = axis == 0 ? 1 : 0, v = axis == 2 ? 1 : 2;
		return new eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle((byte) axis, lo[axis], lo[u], lo[v], hi[u],
			hi[v]);
	}

	/**
	 * Turns an object's events into FDS 5 devices the object follows (FDS makes an obstruction
	 * present, or a vent active, while the device's state is true): a time event a TIME device
	 * whose state changes at the time, true for a create or open event, false for a remove or
	 * close event; a heat detector event that detector's device. FDS 5 follows one device per
	 * object, so only the first event is converted.
	 */
	private void events(Serialized target, AbstractFDSObject o, FDS5Params p, Point3d min, Point3d max)
	{
		// Group 0 holds the object's time events and group 1 its heat-detector events; a time
		// event is converted ahead of a heat one.
		List<ActivationEventList.Event> time = o.getEventsSeparatedByType().get(0).getEvents();
		List<ActivationEventList.Event> heat = o.getEventsSeparatedByType().get(1).getEvents();
		ActivationEventList.Event first = !time.isEmpty() ? time.get(0) : !heat.isEmpty() ? heat.get(0) : null;
		if (o.getCanBeTriggeredByAnyHeatDetector(1))
			warn(String.format(Intl.intl("%s changes when any heat detector activates."), name(o)),
				Intl.intl("Left out of the converted model."));
		if (first == null)
			return;
		// A time event gets its own TIME device at the object's centre, whose setpoint is the time
		// in seconds. INITIAL_STATE is true when the event's state is non-zero.
		if (first.when instanceof UnitDouble) {
			String devc = "Timer" + ++d_timeDevices;
			Device d = new Device(devc, new thunderheadeng.units.UnitPoint3D(center(min, max), SI.METER), null, null, null,
				Quantity.ref(Quantity.get("TIME")), null);
			d.setParams(new FDS5Params().put("SETPOINT", first.when, SI.SECOND).put("INITIAL_STATE", first.state != 0).toProps());
			target.devices.add(d);
			p.put("DEVC_ID", devc);
		} else
			p.put("DEVC_ID", first.when);
		// Counts both kinds together, so one time event plus one heat event also gives this
		// warning.
		if (time.size() + heat.size() > 1)
			warn(String.format(Intl.intl("%s changes more than once."), name(o)), Intl.intl("Only its first change is converted."));
	}

	private static Point3d center(Point3d min, Point3d max)
	{
		Point3d c = new Point3d(min);
		c.interpolate(max, 0.5);
		return c;
	}

	private static String name(AbstractFDSObject o)
	{
		return o.getTypeDescription() + (o.getName() != null ? " " + o.getName() : "");
	}

	// Outputs and devices

	private void outputs(Serialized target, eltabex.legacy_2006_2.Serialized s)
	{
		for (SlcfRecord r : s.d_slcfList) {
			String q = (String) r.getValue("QUANTITY");
			// The plane is the first of PBX, PBY, PBZ that is set. A slice with no quantity or no
			// plane is written as a raw SLCF record instead.
			int plane = r.getValue("PBX") != null ? 0 : r.getValue("PBY") != null ? 1 : r.getValue("PBZ") != null ? 2 : -1;
			if (q == null || plane < 0) {
				keep("SLCF", r, null);
				continue;
			}
			PlanarSlice slice = new PlanarSlice(plane, new UnitDouble(((Number) r.getValue("PB" + "XYZ".charAt(plane))).doubleValue(), SI.METER),
				Quantity.ref(quantity(q)), true);
			FDS5Params p = new FDS5Params();
			// The quantity, PB* and DTSAM are left out of the slice parameters, because the first
			// two already shape the slice.
			for (Map.Entry<String, Object> e : r.getValues().entrySet()) {
				if (!e.getKey().equals("QUANTITY") && !e.getKey().startsWith("PB") && !e.getKey().equals("DTSAM"))
					p.put(e.getKey(), e.getValue());
			}
			slice.setParams(p.toProps());
			target.slices.add(slice);
		}
		for (BNDFRecord b : s.d_bndfList)
			target.boundaryOutput.add(Quantity.ref(quantity(b.getQuantity())), new FDS5Params().toProps());
		for (IsofRecord r : s.d_isofList) {
			List<Double> values = new ArrayList<>();
			// Reads VALUE(1), VALUE(2) and so on until the first missing index; values after a gap
			// are not read.
			for (int i = 1; r.getValue("VALUE(" + i + ")") != null; i++) {
				Object v = r.getValue("VALUE(" + i + ")");
				values.add(v instanceof UnitDouble ? ((UnitDouble) v).getValueNoUnit() : ((Number) v).doubleValue());
			}
			double[] v = new double[values.size()];
			for (int i = 0; i < v.length; i++)
				v[i] = values.get(i);
			target.isosurfaces.add(new Isosurface(Quantity.ref(quantity((String) r.getValue("QUANTITY"))), v));
		}
		// Only a list value gives Plot3D quantities; a missing or non-list QUANTITIES adds none.
		Object pl3d = s.d_pl3dRecord.getValue("QUANTITIES");
		if (pl3d instanceof List) {
			for (Object q : (List<?>) pl3d)
				target.plot3d.add(Quantity.ref(quantity((String) q)));
		}
	}

	/**
	 * @return the FDS 5 quantity of an FDS 4 one: words joined by spaces where FDS 4 has
	 *         underscores, HRR (per unit volume in FDS 4) HRRPUV, the fluxes heat fluxes
	 */
	private static Quantity quantity(String fds4)
	{
		// E.g. " heat_flux" becomes "NET HEAT FLUX", and "u_velocity" becomes "U VELOCITY" through
		// the default case.
		String q = fds4.trim().toUpperCase();
		switch (q) {
		case "HRR":
			q = "HRRPUV";
			break;
		case "HEAT_FLUX":
			q = "NET HEAT FLUX";
			break;
		case "RADIATIVE_FLUX":
			q = "RADIATIVE HEAT FLUX";
			break;
		case "CONVECTIVE_FLUX":
			q = "CONVECTIVE HEAT FLUX";
			break;
		default:
			q = q.replace('_', ' ');
		}
		return Quantity.get(q);
	}

	/**
	 * THCP become measuring devices; SPRK, HEAT and SMOD devices with a property each: sprinklers by
	 * make (with the values of the make's .spk file, if the FDS folder has it), detectors by their
	 * values.
	 */
	private void devices(Serialized target, eltabex.legacy_2006_2.Serialized s)
	{
		for (ThcpRecord t : s.d_thcpList) {
			Object q = t.getValue("QUANTITY");
			// A THCP with no string QUANTITY measures THERMOCOUPLE.
			Device d = device(t, q instanceof String ? (String) q : "THERMOCOUPLE", null);
			if (d != null)
				target.devices.add(d);
		}
		Map<String, DeviceProp> props = new HashMap<>();
		for (SprkRecord r : s.d_sprkList) {
			String make = r.getMake() != null ? r.getMake() : "Sprinkler";
			// One property per make, so each make's .spk file is read once; records without a make
			// share the "Sprinkler" property.
			DeviceProp prop = props.computeIfAbsent("SPRK:" + make, k -> sprinkler(target, make));
			Device d = device(r, null, prop);
			if (d != null)
				target.devices.add(d);
		}
		for (HeatDetector h : s.d_heatDetectors) {
			FDS5Params p = new FDS5Params().put("QUANTITY", "LINK TEMPERATURE").put("RTI", h.getValue("RTI"))
				.put("ACTIVATION_TEMPERATURE", h.getValue("ACTIVATION_TEMPERATURE"));
			// The key includes the property's FDS 5 text, so detectors with equal RTI and
			// activation temperature share one link model.
			DeviceProp prop = props.computeIfAbsent("HEAT:" + p.toProps(), k -> prop(target.heatLinkModels, "Heat Detector", p));
			Device d = device(h, null, prop);
			if (d != null)
				target.devices.add(d);
		}
		for (SmodRecord m : s.d_smodList) {
			FDS5Params p = new FDS5Params().put("QUANTITY", "CHAMBER OBSCURATION").put("LENGTH", m.getValue("LENGTH"))
				.put("ALPHA_C", m.getValue("ALPHA_C")).put("BETA_C", m.getValue("BETA_C")).put("ALPHA_E", m.getValue("ALPHA_E"))
				.put("BETA_E", m.getValue("BETA_E")).put("ACTIVATION_OBSCURATION", m.getValue("ACTIVATION_OBSCURATION"));
			// Smoke detectors with equal values share one link model, as heat detectors do.
			DeviceProp prop = props.computeIfAbsent("SMOD:" + p.toProps(), k -> prop(target.smokeLinkModels, "Smoke Detector", p));
			Device d = device(m, null, prop);
			if (d != null)
				target.devices.add(d);
		}
	}

	private static DeviceProp prop(eltabex.legacy_2012_1.domain.Composite<DeviceProp> list, String base, FDS5Params p)
	{
		String name = base;
		// The first free name is used: "Heat Detector", then "Heat Detector 2", "Heat Detector 3"
		// and so on.
		for (int i = 2; list.get(name) != null; i++)
			name = base + " " + i;
		DeviceProp prop = new DeviceProp(name);
		prop.setParams(p.toProps());
		list.add(prop);
		return prop;
	}

	private DeviceProp sprinkler(Serialized target, String make)
	{
		FDS5Params p = new FDS5Params().put("QUANTITY", "SPRINKLER LINK TEMPERATURE");
		File spk = d_dataDir != null ? new File(d_dataDir, make + ".spk") : null;
		// Only these keys are read; each line gives a key before '=' and the first number after
		// it, with commas taken as separators.
		Set<String> known = Set.of("RTI", "C_FACTOR", "ACTIVATION_TEMPERATURE", "FLOW_RATE", "K_FACTOR", "OFFSET", "SPRAY_ANGLE");
		boolean read = false;
		if (spk != null && spk.isFile()) {
			try {
				for (String line : Files.readAllLines(spk.toPath())) {
					int eq = line.indexOf('=');
					String key = eq > 0 ? line.substring(0, eq).trim().toUpperCase() : "";
					if (known.contains(key)) {
						// E.g. "rti = 100, 0.5" puts RTI=100. A non-number after a known key ends
						// the reading with the warning below; values put before it stay in p.
						p.put(key, Double.parseDouble(line.substring(eq + 1).replace(",", " ").trim().split("\\s+")[0]));
						read = true;
					}
				}
			} catch (IOException | NumberFormatException e) {
				read = false;
			}
		}
		// The warning is given when the file is missing, holds no known key, or fails to read; the
		// property is still made.
		if (!read)
			warn(String.format(Intl.intl("The values of sprinkler make %s could not be read."), make),
				Intl.intl("Set the properties of the sprinkler link model."));
		return prop(target.sprkLinkModels, make, p);
	}

	/** @return the device of a THCP, SPRK, HEAT or SMOD record (XYZ, or XB for an area), null without a place */
	private Device device(AFDS4Record r, String quantity, DeviceProp prop)
	{
		Object label = r.getValue("LABEL");
		String name = label instanceof String ? (String) label : null;
		Object xyz = r.getValue("XYZ"), xb = r.getValue("XB");
		thunderheadeng.units.UnitPoint3D loc = null;
		AABoxGeom box = null;
		// XYZ needs exactly three numbers and XB exactly six; otherwise the record is warned about
		// and dropped.
		if (xyz instanceof List && ((List<?>) xyz).size() == 3)
			loc = new thunderheadeng.units.UnitPoint3D(new Point3d(numbers(xyz)), SI.METER);
		else if (xb instanceof List && ((List<?>) xb).size() == 6) {
			double[] v = numbers(xb);
			// The bounds are sorted on each axis, so XB 2,1,0,1,0,1 gives x from 1 to 2.
			box = new AABoxGeom(new Point3d(Math.min(v[0], v[1]), Math.min(v[2], v[3]), Math.min(v[4], v[5])),
				new Point3d(Math.max(v[0], v[1]), Math.max(v[2], v[3]), Math.max(v[4], v[5])), 0);
		} else {
			warn(String.format(Intl.intl("&%1$s %2$s has no location."), r.getFDSType(), name != null ? name : ""),
				Intl.intl("Left out of the converted model."));
			return null;
		}
		Object orient = r.getValue("ORIENTATION");
		Object rot = r.getValue("ROTATION");
		// ROTATION is read in degrees; quantity is given only for THCP records, while sprinklers
		// and detectors take theirs from the property.
		return new Device(name, loc, orient instanceof List ? new Vector3d(numbers(orient)) : null,
			rot instanceof Number ? new UnitDouble(((Number) rot).doubleValue(), org.jscience.physics.units.NonSI.DEGREE_ANGLE) : null,
			box, quantity != null ? Quantity.ref(quantity(quantity)) : null, prop);
	}

	private static double[] numbers(Object list)
	{
		// Each element must be a Number, or the cast throws.
		List<?> l = (List<?>) list;
		double[] out = new double[l.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = ((Number) l.get(i)).doubleValue();
		return out;
	}
}
