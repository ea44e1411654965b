package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.TextureDB;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.domain.dependencies.IDependedOn;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Warning;

/**
 * A material of a 2006.2 model: an FDS 4 SURF record, with colour, texture, and the values of
 * the SURF fields by name (numbers as values with units, ramps as {@link Ramp}s).
 */
public class Material extends ADomainObject<PyroMod> implements IDependedOn, IFDSRenderable, Serializable
{
	static final long serialVersionUID = 1L;

	/** How a SURF field is read: its FDS type and the unit kind of a number. */
	public static class ValueInfo
	{
		public final Class<?> d_fdsParsingDataType;
		public final int d_unitKind;
		public final Object d_default;
		public final boolean d_setByDefault;

		ValueInfo(Class<?> type, int unitKind, Object def, boolean setByDefault)
		{
			d_fdsParsingDataType = type;
			d_unitKind = unitKind;
			d_default = def;
			d_setByDefault = setByDefault;
		}

		/** @return the model's value of a value read from FDS input (numbers get their unit) */
		public Object convertFDSValueToPyroValue(Object fds)
		{
			// Only numbers of fields with a unit kind get a unit; a dimensionless number stays a
			// plain Double.
			if (fds instanceof Double && d_unitKind != UnitSystem.NONE)
				return new UnitDouble((Double) fds, FdsSISystem.getInstance().getUnit(d_unitKind));
			// Lists such as VEL_T are converted element by element in order, and they come out as
			// a Vector.
			if (fds instanceof Vector) {
				List<Object> out = new Vector<>();
				for (Object o : (Vector<?>) fds)
					out.add(convertFDSValueToPyroValue(o));
				return out;
			}
			// Strings, booleans and any other value pass through unchanged.
			return fds;
		}
	}

	/** The units of the T and F columns of a ramp a SURF field names. */
	public static class RampInfo
	{
		public final int d_tUnit;
		public final int d_fUnit;

		RampInfo(int tUnit, int fUnit)
		{
			d_tUnit = tUnit;
			d_fUnit = fUnit;
		}
	}

	/**
	 * Linked maps keep insertion order, so getValueNames lists fields in the order the static
	 * block declares them.
	 */
	private static final Map<String, ValueInfo> VALUES = new LinkedHashMap<>();
	private static final Map<String, RampInfo> RAMPS = new LinkedHashMap<>();
	private static final Map<String, Material> PREDEFINED = new LinkedHashMap<>();

	private static void value(String name, Class<?> type, int unit, Object def, boolean setByDefault)
	{
		VALUES.put(name, new ValueInfo(type, unit, def, setByDefault));
	}

	static {
		int none = UnitSystem.NONE;
		// Flags and names have no unit, no default, and are not set by default.
		for (String b : new String[] { "ADIABATIC", "BURN_AWAY", "LEAKING", "PARTICLES" })
			value(b, Boolean.class, none, null, false);
		for (String s : new String[] { "BACKING", "PART_ID", "PHASE", "PROFILE", "FYI" })
			value(s, String.class, none, null, false);
		// Each numeric field is paired with the unit kind its FDS value is read in; all are set by
		// default.
		Object[][] numbers = { { "ALPHA", UnitSystem.NONE }, { "A", UnitSystem.NONE }, { "BURNING_RATE_MAX", UnitSystem.MASS_FLUX },
			{ "C_DELTA_RHO", UnitSystem.NONE }, { "C_P", UnitSystem.SPECIFIC_HEAT }, { "C_P_CHAR", UnitSystem.SPECIFIC_HEAT },
			{ "CHAR_DENSITY", UnitSystem.DENSITY }, { "DELTA", UnitSystem.LENGTH }, { "DENSITY", UnitSystem.DENSITY },
			{ "DX_SOLID", UnitSystem.LENGTH }, { "E", UnitSystem.NONE }, { "E_COEFFICIENT", UnitSystem.NONE },
			{ "EMISSIVITY", UnitSystem.NONE }, { "FUEL_FRACTION", UnitSystem.NONE }, { "HEAT_FLUX", UnitSystem.HEAT_FLUX },
			{ "HEAT_OF_COMBUSTION", UnitSystem.ENERGY_PER_MASS }, { "HEAT_OF_VAPORIZATION", UnitSystem.ENERGY_PER_MASS },
			{ "HRRPUA", UnitSystem.HRRPUA }, { "KS", UnitSystem.CONDUCTIVITY }, { "KS_CHAR", UnitSystem.CONDUCTIVITY },
			{ "MASS_FLUX_CRITICAL", UnitSystem.MASS_FLUX }, { "MOISTURE_FRACTION", UnitSystem.NONE }, { "NPPC", UnitSystem.NONE },
			{ "PLE", UnitSystem.NONE }, { "POROSITY", UnitSystem.NONE }, { "SURFACE_DENSITY", UnitSystem.NONE },
			{ "TAU_Q", UnitSystem.TIME }, { "TAU_V", UnitSystem.TIME }, { "TMPIGN", UnitSystem.TEMPERATURE },
			{ "TMPWAL", UnitSystem.TEMPERATURE }, { "TMPWAL0", UnitSystem.TEMPERATURE }, { "VBC", UnitSystem.NONE },
			{ "VEL", UnitSystem.VELOCITY }, { "VOLUME_FLUX", UnitSystem.VOLUME_FLUX }, { "WALL_POINTS", UnitSystem.NONE },
			{ "Z0", UnitSystem.LENGTH } };
		for (Object[] n : numbers)
			value((String) n[0], Double.class, (Integer) n[1], null, true);
		// VEL_T is a list; convertFDSValueToPyroValue gives each element the velocity unit.
		value("VEL_T", Vector.class, UnitSystem.VELOCITY, null, true);
		// Ramp fields are kept out of VALUES, so getValueInfo returns null for them. T is time for
		// RAMP_Q and RAMP_V, and temperature for the property ramps.
		RAMPS.put("RAMP_Q", new RampInfo(UnitSystem.TIME, UnitSystem.NONE));
		RAMPS.put("RAMP_V", new RampInfo(UnitSystem.TIME, UnitSystem.NONE));
		RAMPS.put("RAMP_KS", new RampInfo(UnitSystem.TEMPERATURE, UnitSystem.CONDUCTIVITY));
		RAMPS.put("RAMP_KS_CHAR", new RampInfo(UnitSystem.TEMPERATURE, UnitSystem.CONDUCTIVITY));
		RAMPS.put("RAMP_C_P", new RampInfo(UnitSystem.TEMPERATURE, UnitSystem.SPECIFIC_HEAT));
		RAMPS.put("RAMP_C_P_CHAR", new RampInfo(UnitSystem.TEMPERATURE, UnitSystem.SPECIFIC_HEAT));
		// OPEN is magenta, INERT and MIRROR light grey; getPredefinedMaterial hands out these same
		// instances on every call.
		for (String p : new String[] { "INERT", "OPEN", "MIRROR" })
			PREDEFINED.put(p, new Material(p, p.equals("OPEN") ? Color.MAGENTA : Color.LIGHT_GRAY));
	}

	private String d_name;
	private Color d_color;
	private TextureInfo d_texInfo;
	/**
	 * Holds only fields that have a value; Hashtable rejects null, which is why setValue removes
	 * instead of storing null.
	 */
	private Hashtable<String, Object> d_values = new Hashtable<>();
	private MaterialProfile.ProfilePath d_profilePath;

	public Material(String name, Color color)
	{
		this(name, color, null);
	}

	public Material(String name, Color color, TextureInfo texInfo)
	{
		d_name = name;
		d_color = color;
		d_texInfo = texInfo;
	}

	/** @return the names of the SURF fields a material holds (ramps included) */
	public static String[] getValueNames()
	{
		// Plain fields come before ramp fields, each group in declaration order.
		List<String> names = new ArrayList<>(VALUES.keySet());
		names.addAll(RAMPS.keySet());
		return names.toArray(new String[0]);
	}

	/** @return how the field is read, null for a ramp field or an unknown one */
	public static ValueInfo getValueInfo(String name)
	{
		return VALUES.get(name);
	}

	public static Collection<String> getRampTypes()
	{
		// A view of the map's keys, not a copy.
		return RAMPS.keySet();
	}

	/** @return the units of the ramp the field names, null if the field is not a ramp field */
	public static RampInfo getRampInfo(String name)
	{
		return RAMPS.get(name);
	}

	public static Object getDefaultValue(String name)
	{
		ValueInfo i = VALUES.get(name);
		return i != null ? i.d_default : null;
	}

	/** @return whether matching a material to a profile gives the field its default */
	public static boolean isValueSetByDefault(String name)
	{
		ValueInfo i = VALUES.get(name);
		// An unknown name, or a ramp field, counts as set by default.
		return i == null || i.d_setByDefault;
	}

	public static boolean isPredefinedMaterial(String name)
	{
		return PREDEFINED.containsKey(name);
	}

	public static Material getPredefinedMaterial(String name)
	{
		// The shared instance; null for a name that is not predefined.
		return PREDEFINED.get(name);
	}

	/**
	 * Brings values FDS 4 does not accept into range (fractions and emissivity to 0 to 1).
	 *
	 * @return a warning for each value changed
	 */
	public static Collection<Warning> validateMaterial(Material mat)
	{
		List<Warning> out = new ArrayList<>();
		for (String f : new String[] { "EMISSIVITY", "FUEL_FRACTION", "MOISTURE_FRACTION", "POROSITY" }) {
			Object v = mat.getValue(f);
			// Fields that are not set, or not numeric, are skipped.
			if (!(v instanceof UnitDouble) && !(v instanceof Double))
				continue;
			double d = v instanceof UnitDouble ? ((UnitDouble) v).getValueNoUnit() : (Double) v;
			// The check is on the bare number: an EMISSIVITY of 1.3 becomes 1.0 and a POROSITY of
			// -0.2 becomes 0.0.
			if (d < 0 || d > 1) {
				double fixed = Math.max(0, Math.min(1, d));
				// The fixed value keeps its form: a UnitDouble keeps its unit, and a Double stays
				// a Double.
				mat.setValue(f, v instanceof UnitDouble ? new UnitDouble(fixed, ((UnitDouble) v).getUnit()) : fixed);
				// One warning per changed field, so an empty result means nothing was changed.
				out.add(new Warning(String.format(Intl.intl("%1$s of material %2$s must be from 0 to 1."), f, mat.getName()),
					String.format(Intl.intl("Set to %s."), fixed)));
			}
		}
		return out;
	}

	public String getName()
	{
		return d_name;
	}

	public Color getColor()
	{
		return d_color;
	}

	public TextureInfo getTextureInfo()
	{
		return d_texInfo;
	}

	public Object getValue(String name)
	{
		return d_values.get(name);
	}

	/** Sets a field's value; null clears it. */
	public void setValue(String name, Object value)
	{
		// Removing the key means getUsedKeys never lists a cleared field.
		if (value == null)
			d_values.remove(name);
		else
			d_values.put(name, value);
	}

	/** @return the names of the fields that have a value */
	public String[] getUsedKeys()
	{
		// In Hashtable order, not declaration order.
		return d_values.keySet().toArray(new String[0]);
	}

	public void setProfilePath(MaterialProfile.ProfilePath path)
	{
		d_profilePath = path;
	}

	/** Finds the material kind (profile) that best matches the values set. */
	public void recalcProfilePath()
	{
		d_profilePath = MaterialProfile.getDefaultProfile().buildBestPathForMat(this);
	}

	/** Takes the texture's default size from the database where the material has none of its own. */
	public void updateTextureInfo(TextureDB db)
	{
		// Without a texture there is nothing to fill in.
		if (d_texInfo == null)
			return;
		TextureInfo def = db.getDefaultInfo(d_texInfo.getTexID());
		// A texture not in the database keeps its sizes as they are, null included.
		if (def == null)
			return;
		// Only a missing size is filled in; a size set on the material wins.
		if (d_texInfo.getWidth() == null)
			d_texInfo.setWidth(def.getWidth());
		if (d_texInfo.getHeight() == null)
			d_texInfo.setHeight(def.getHeight());
	}

	@Override
	public String getFDSType()
	{
		return "SURF";
	}

	@Override
	public void getInputRecords(Collection<eltabex.legacy_2006_2.io.FDSInputRecord> records)
	{
		eltabex.legacy_2006_2.io.FDSInputRecord rec = new eltabex.legacy_2006_2.io.FDSInputRecord();
		rec.setType("SURF");
		rec.setValue("ID", d_name);
		if (d_color != null) {
			// RGB is written as fractions from 0 to 1 and alpha is dropped; Color.MAGENTA gives
			// (1.0, 0.0, 1.0).
			float[] c = d_color.getRGBComponents(null);
			rec.setValue("RGB", new Vector<Double>(List.of((double) c[0], (double) c[1], (double) c[2])));
		}
		// The texture is written by its ID only; its width and height are not written.
		if (d_texInfo != null)
			rec.setValue("TEXTURE_MAP", d_texInfo.getTexID());
		// Field values are added after ID, RGB and TEXTURE_MAP, in Hashtable order.
		for (Map.Entry<String, Object> e : d_values.entrySet()) {
			rec.setValue(e.getKey(), toFDS(e.getValue()));
		}
		records.add(rec);
	}

	/** @return a value as FDS input holds it (numbers in FDS units, ramps by name) */
	private static Object toFDS(Object v)
	{
		// A ramp field writes the ramp's name, not its points.
		if (v instanceof Ramp)
			return ((Ramp) v).getName();
		// Numbers are converted to the FDS unit compatible with their own unit.
		if (v instanceof UnitDouble)
			return ((UnitDouble) v).getValue(fdsUnit((UnitDouble) v));
		if (v instanceof List) {
			Vector<Object> out = new Vector<>();
			for (Object o : (List<?>) v)
				out.add(toFDS(o));
			return out;
		}
		return v;
	}

	/** @return the FDS unit compatible with the value's unit */
	private static Unit fdsUnit(UnitDouble v)
	{
		// Relies on unit kinds being numbered from 0 up to TEMP_DIFFERENCE; the first compatible
		// kind wins.
		for (int kind = 0; kind <= UnitSystem.TEMP_DIFFERENCE; kind++) {
			Unit u = FdsSISystem.getInstance().getUnit(kind);
			if (u.isCompatible(v.getUnit()))
				return u;
		}
		// When no FDS unit fits, the value is written in its own unit.
		return v.getUnit();
	}

	@Override
	public boolean equals(Object o)
	{
		// Materials are equal when their names and field values match; colour and texture are
		// ignored.
		return o instanceof Material && ((Material) o).d_name.equals(d_name) && ((Material) o).d_values.equals(d_values);
	}

	@Override
	public int hashCode()
	{
		// The hash uses the name only, which stays consistent with equals because equal materials
		// share a name.
		return d_name.hashCode();
	}

	@Override
	public String toString()
	{
		return d_name;
	}
}
