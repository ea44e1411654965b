package eltabex.io.eltabexV5V6;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.TimeFunction;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.ModelComposite;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.v6.common.StatisticMap;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.domain.ARecordObject;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.Floor;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.Ramp;
import eltabex.legacy_2012_1.domain.ResultsArchive;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.devices.Device;
import eltabex.legacy_2012_1.domain.devices.DeviceProp;
import eltabex.legacy_2012_1.domain.geom.AFDSObject;
import eltabex.legacy_2012_1.domain.geom.Hole;
import eltabex.legacy_2012_1.domain.geom.Obstruction;
import eltabex.legacy_2012_1.domain.geom.Vent;
import eltabex.legacy_2012_1.domain.hvac.HvacComponent;
import eltabex.legacy_2012_1.domain.output.AMsrStat;
import eltabex.legacy_2012_1.domain.output.Isosurface;
import eltabex.legacy_2012_1.domain.output.PlanarSlice;
import eltabex.legacy_2012_1.domain.output.Slice;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.texture.Texture;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;

import thunderheadeng.geometry.AABox;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Converts a 2012.1 model (read from a 2012.1 file, or filled by an FDS 5 import) into the current
 * model. The FDS records of the old model are written as FDS 6 input and read by the program's FDS
 * 6 reader, so they become the same objects as an FDS 6 import of them would; what FDS input does
 * not carry (groups, names, enabled and visible states, relative texture origins, textures, floors,
 * run settings and archives) is put in afterwards.
 */
public class Convert
{
	private final File d_dataDir;
	private final WarningReport<Warning> d_warnings;
	private final LegacyDictionary_2012_1 d_dict = new LegacyDictionary_2012_1();
	/** The tag each named 2012.1 object gets as its FDS ID, and the object by tag. */
	private final Map<Object, String> d_tags = new IdentityHashMap<>();
	private final Map<String, ARecordObject> d_tagged = new HashMap<>();

	/**
	 * @param dataDir  where texture images the old model does not hold are looked for (the
	 *                 program's FDS folder); may be null
	 * @param warnings receives what the conversion changed or could not convert
	 */
	public Convert(File dataDir, WarningReport<Warning> warnings)
	{
		d_dataDir = dataDir;
		d_warnings = warnings;
	}

	/**
	 * Fills {@code target} with the contents of {@code legacy}.
	 *
	 * @param appearances the appearances already known; a texture of the old model with the name of
	 *                    one of them takes it instead of a new one
	 * @return {@code target}
	 */
	public Serialized fromLegacy(Serialized target, eltabex.legacy_2012_1.domain.Serialized legacy, MaterialDB appearances)
	{
		addFloors(target, legacy);
		try {
			parse(target, render(legacy, true));
		} catch (Exception e) {
			String kept = legacy.unprocessedRecords != null ? legacy.unprocessedRecords.trim() : "";
			if (kept.isEmpty()) {
				d_warnings.addWarning(new Warning(String.format(Intl.intl("The FDS records of the model could not be read: %s"),
					e.getMessage()), Intl.intl("The model is converted without them.")));
			} else {
				// An additional record that FDS 6 cannot read: the model's own records are read
				// into a fresh model without them, and they are kept as written.
				d_warnings.addWarning(new Warning(String.format(Intl.intl("The additional records of the model could not be read: %s"),
					e.getMessage()), Intl.intl("Kept as written in the additional records section.")));
				target = new Serialized(false);
				addFloors(target, legacy);
				try {
					parse(target, render(legacy, false));
				} catch (Exception e2) {
					d_warnings.addWarning(new Warning(String.format(Intl.intl("The FDS records of the model could not be read: %s"),
						e2.getMessage()), Intl.intl("The model is converted without them.")));
				}
				String old = target.unprocessedRecords != null ? target.unprocessedRecords : "";
				target.unprocessedRecords = old + (old.isEmpty() || old.endsWith("\n") ? "" : "\n") + kept + "\n";
			}
		}

		placeModelObjects(target, legacy);
		applyStates(target.grids.flatten(), legacy.grids);
		applyStates(target.devices.flatten(), legacy.devices);
		applyTextures(target, legacy, appearances);

		for (ResultsArchive.Record r : legacy.resultsArchive.getAllRecords())
			target.resultsArchive.addArchive(new eltabex.domain.ResultsArchive.Record(r.name, method(r.method), r.dateCreated));
		target.lastFDSRun = legacy.lastFDSRun;
		target.clusterOptions = legacy.clusterOptions;
		target.rastProps = legacy.rastProps;
		target.enableFdsEvac = legacy.enableFdsEvac;
		target.d_protect = legacy.d_protect;
		target.d_protectPassHash = legacy.d_protectPassHash;
		target.initDefaults();
		return target;
	}

	private static void addFloors(Serialized target, eltabex.legacy_2012_1.domain.Serialized legacy)
	{
		for (Floor f : legacy.floors)
			target.floors.add(new eltabex.domain.Floor(f.getName(), f.getElevation(), f.getSlabThickness(),
				f.getWallHeight(), null, eltabex.domain.Floor.DEFAULT_COLOR));
	}

	/** Reads FDS 6 text into the model; the parser's warnings join the conversion's. */
	private void parse(Serialized target, String text) throws Exception
	{
		FDSParseResult result = FDS.newParser(6).parseBuffer(text, new PyroMod(target, false, false));
		for (FDSParseWarning w : result.warningReport.getWarnings())
			d_warnings.addWarning(new Warning(w.getWarning(), w.getActionTaken()));
	}

	/**
	 * @return the FDS 6 input of the old model's records, followed by its additional records when
	 *         {@code withKept}
	 */
	private String render(eltabex.legacy_2012_1.domain.Serialized legacy, boolean withKept)
	{
		FDSText text = new FDSText();
		Map<String, Ramp> ramps = new LinkedHashMap<>();

		// FDS 5's RADI RADIATIVE_FRACTION is a field of the reaction in FDS 6.
		CustomFDSProps radi = legacy.simParams.getRecords().get("RADI");
		String radFrac = radi != null && legacy.reactions.iterator().hasNext() ? radi.getProps().get("RADIATIVE_FRACTION") : null;
		for (Map.Entry<String, CustomFDSProps> e : legacy.simParams.getRecords().entrySet()) {
			CustomFDSProps fields = e.getValue();
			if (radFrac != null && e.getKey().equals("RADI")) {
				Map<String, String> rest = new LinkedHashMap<>(fields.getProps());
				rest.remove("RADIATIVE_FRACTION");
				fields = CustomFDSProps.get(rest);
			}
			text.begin(e.getKey()).fields(fields);
			ramps(text, legacy.simParams.getRamps(e.getKey()), ramps);
			if (e.getKey().equals("DUMP"))
				plot3d(text, legacy);
			text.end();
		}
		if (!legacy.simParams.getRecords().containsKey("DUMP") && !legacy.plot3d.getQuantities().isEmpty()) {
			text.begin("DUMP");
			plot3d(text, legacy);
			text.end();
		}
		for (Grid g : legacy.grids) {
			text.begin("MESH").field("ID", g.getName()).field("IJK", g.getCells()).field("XB", xb(g.getGeom()));
			rgb(text, g.getColor());
			record(text, g, ramps);
		}
		for (ExSpec s : legacy.exSpecs) {
			if (s.isMixFracOnly())
				d_warnings.addWarning(new Warning(String.format(Intl.intl("The species %s came from the mixture fraction model."),
					s.getName()), Intl.intl("Left out: FDS 6 derives it from the reaction.")));
			else
				record(text.begin("SPEC").field("ID", s.getName()), s, ramps);
		}
		for (eltabex.legacy_2012_1.domain.boundcond.mat.Material m : legacy.matmgr)
			record(text.begin("MATL").field("ID", m.getName()), m, ramps);
		// FDS 5 burns propane where no REAC gives a fuel (or none is given at all); FDS 6 wants it written.
		boolean burns = false;
		for (Surface s : legacy.surfmgr)
			burns |= s.getParams().getProps().containsKey("HRRPUA") || s.getParams().getProps().containsKey("MLRPUA");
		if (burns && !legacy.reactions.iterator().hasNext() && !String.valueOf(legacy.unprocessedRecords).contains("&REAC"))
			text.begin("REAC").field("ID", "PROPANE").field("FUEL", "PROPANE").end();
		for (eltabex.legacy_2012_1.domain.reaction.Reaction r : legacy.reactions)
			record(text.begin("REAC").field("ID", r.getName()).field("FUEL", r.getParams().getProps().keySet().stream()
				.anyMatch(k -> k.equals("FUEL") || k.equals("C") || k.equals("H")) ? null : "PROPANE").fields(radFrac != null
				&& !r.getParams().getProps().containsKey("RADIATIVE_FRACTION")
				? CustomFDSProps.get(Map.of("RADIATIVE_FRACTION", radFrac)) : CustomFDSProps.EMPTY), r, ramps);
		for (Surface s : legacy.surfmgr) {
			if (s.isPredefined())
				continue;
			text.begin("SURF").field("ID", s.getName());
			rgb(text, s.getColor());
			record(text, s, ramps);
		}
		for (Composite<DeviceProp> props : List.of(legacy.heatLinkModels, legacy.smokeLinkModels, legacy.sprkLinkModels,
			legacy.sprayModels)) {
			for (DeviceProp p : props)
				record(text.begin("PROP").field("ID", p.getName()), p, ramps);
		}
		for (AFDSObject o : legacy.obstructions.flatten(AFDSObject.class))
			geom(text, o, ramps);
		for (Device d : legacy.devices.flatten(Device.class)) {
			text.begin("DEVC").field("ID", tag(d));
			if (d.getLocation() != null)
				text.field("XYZ", xyz(d.getLocation().getPoint3dValue(SI.METER)));
			if (d.getBox() != null)
				text.field("XB", xb(d.getBox()));
			text.field("QUANTITY", quantity(d.getQuantity()));
			text.field("PROP_ID", d.getProp() != null ? d.getProp().getName() : null);
			if (d.getOrientation() != null)
				text.field("ORIENTATION", xyz(d.getOrientation()));
			if (d.getRotation() != null)
				text.field("ROTATION", d.getRotation().getValue(NonSI.DEGREE_ANGLE));
			record(text, d, ramps);
		}
		for (Slice s : legacy.slices) {
			if (!s.isActive() || !(s instanceof PlanarSlice)) {
				d_warnings.addWarning(new Warning(String.format(Intl.intl("The slice of %s was not written to FDS."),
					quantity(s.getQuantity())), Intl.intl("Left out of the converted model.")));
				continue;
			}
			PlanarSlice p = (PlanarSlice) s;
			text.begin("SLCF").field("PB" + "XYZ".charAt(p.getPlane()), p.getLocation().getValue(SI.METER))
				.field("QUANTITY", quantity(s.getQuantity()));
			record(text, s, ramps);
		}
		for (Map.Entry<IQuantity, CustomFDSProps> b : legacy.boundaryOutput.getQuantities().entrySet())
			text.begin("BNDF").field("QUANTITY", quantity(b.getKey())).fields(b.getValue()).end();
		for (Isosurface i : legacy.isosurfaces) {
			double[] values = i.getValues();
			text.begin("ISOF").field("QUANTITY", quantity(i.getQuantity()));
			if (values.length > 0)
				text.field("VALUE(1:" + values.length + ")", values);
			record(text, i, ramps);
		}
		stats(text, legacy);
		hvac(text, legacy);

		String kept = legacy.unprocessedRecords != null ? legacy.unprocessedRecords : "";
		for (Ramp r : ramps.values()) {
			if (kept.matches("(?s).*&RAMP[^/]*ID\\s*=\\s*['\"]" + java.util.regex.Pattern.quote(r.id) + "['\"].*"))
				continue;
			for (double[] p : r.points)
				text.begin("RAMP").field("ID", r.id).field("T", p[0]).field("F", p[1]).end();
		}
		if (withKept)
			text.append(kept);
		return text.toString();
	}

	/** Writes an obstruction, hole or vent. */
	private void geom(FDSText text, AFDSObject o, Map<String, Ramp> ramps)
	{
		if (o instanceof Obstruction) {
			text.begin("OBST").field("ID", tag(o)).field("XB", xb(((Obstruction) o).getGeom()));
			String[] s = names(((Obstruction) o).getSurfaces());
			if (s.length == 1)
				text.field("SURF_ID", s[0]);
			else if (s.length == 6)
				text.field("SURF_ID6", s);
		} else if (o instanceof Hole) {
			text.begin("HOLE").field("ID", tag(o)).field("XB", xb(((Hole) o).getGeom()));
		} else if (o instanceof Vent) {
			Vent v = (Vent) o;
			text.begin("VENT").field("ID", tag(o));
			CustomFDSProps p = v.getParams();
			if (!p.getProps().containsKey("MB") && !p.getProps().containsKey("PBX") && !p.getProps().containsKey("PBY")
				&& !p.getProps().containsKey("PBZ"))
				text.field("XB", xb(v.getBounds()));
			text.field("SURF_ID", v.getSurface() != null ? v.getSurface().getName() : null);
			Vector3d n = v.getNormal();
			if (n != null)
				text.field("IOR", ior(n));
			if (v.getTextureOrigin() != null && !v.getTextureOrigin().isRelativeToObj()
				&& !v.getTextureOrigin().getLocal().getPoint3dValue(SI.METER).equals(new javax.vecmath.Point3d()))
				text.field("TEXTURE_ORIGIN", xyz(v.getTextureOrigin().getLocal().getPoint3dValue(SI.METER)));
			if (v.getFireSpread() != null) {
				text.field("XYZ", xyz(v.getFireSpread().d_source.getPoint3dValue(SI.METER)));
				text.field("SPREAD_RATE", v.getFireSpread().d_spreadRate.getValue(SI.METER.divide(SI.SECOND)));
			}
			if (v.getOptions(Vent.OPTION_OUTLINE))
				text.field("OUTLINE", true);
			openProps(text, v);
		} else {
			return;
		}
		Color c = o.getColors()[0];
		if (!o.isVisible())
			text.field("COLOR", "INVISIBLE");
		else
			rgb(text, c);
		record(text, o, ramps);
	}

	/** Writes each statistic of the old model as one DEVC per statistic type, named NAME_TYPE. */
	private static void stats(FDSText text, eltabex.legacy_2012_1.domain.Serialized legacy)
	{
		for (AMsrStat s : legacy.msrStats.flatten(AMsrStat.class)) {
			AABox b = s.getGeom().getBoundingBox(new AABox());
			for (Integer stat : s.getStats()) {
				String type = StatisticMap.getFDSVal(stat);
				text.begin("DEVC").field("ID", s.getName() + "_" + type).field("QUANTITY", quantity(s.getQuantity()));
				if (s.getGeom() instanceof thunderheadeng.geometry.objs.Point)
					text.field("XYZ", xyz(b.getMin()));
				else
					text.field("XB", xb(b));
				text.field("STATISTICS", type).end();
			}
		}
	}

	/** Writes the HVAC components of the old model with their fields (records by name, values in SI units). */
	private static void hvac(FDSText text, eltabex.legacy_2012_1.domain.Serialized legacy)
	{
		for (HvacComponent c : legacy.hvacSystem.flatten(HvacComponent.class)) {
			text.begin("HVAC").field("ID", c.getName());
			for (Map.Entry<String, Object> e : c.getProps().entrySet()) {
				// lower-case keys are the program's own settings, not FDS fields
				if (e.getKey().equals(e.getKey().toUpperCase()))
					text.field(e.getKey(), fdsValue(e.getValue()));
			}
			text.end();
		}
	}

	/** @return a field value as FDS text takes it: numbers in SI units, records by name; null for none */
	private static Object fdsValue(Object v)
	{
		if (v instanceof UnitDouble)
			return ((UnitDouble) v).getValue(((UnitDouble) v).getUnit().getSystemUnit());
		if (v instanceof INamed)
			return ((INamed) v).getName();
		if (!(v instanceof List))
			return v;
		List<?> list = (List<?>) v;
		if (list.isEmpty())
			return null;
		if (list.get(0) instanceof UnitDouble) {
			double[] out = new double[list.size()];
			for (int i = 0; i < out.length; i++)
				out[i] = (Double) fdsValue(list.get(i));
			return out;
		}
		String[] out = new String[list.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = String.valueOf(fdsValue(list.get(i)));
		return out;
	}

	/** Writes the exterior temperature, species and dynamic pressure of an open vent. */
	private void openProps(FDSText text, Vent v)
	{
		Vent.OpenProps op = v.getOpenProps();
		if (op == null)
			return;
		if (op.temp != null)
			text.field("TMP_EXTERIOR", op.temp.getValue(SI.CELSIUS));
		if (!op.species.isEmpty()) {
			String[] ids = new String[op.species.size()];
			double[] fractions = new double[ids.length];
			int i = 0;
			for (Map.Entry<ExSpec, UnitDouble> e : op.species.entrySet()) {
				ids[i] = e.getKey().getName();
				fractions[i++] = e.getValue().getValue(Unit.ONE);
			}
			text.field("SPEC_ID(1:" + ids.length + ")", ids).field("MASS_FRACTION(1:" + ids.length + ")", fractions);
		}
		if (op.pressure != null && op.pressure.val.getValue(SI.PASCAL) != 0) {
			text.field("DYNAMIC_PRESSURE", op.pressure.val.getValue(SI.PASCAL));
			if (!(op.pressure.func instanceof TimeFunction.TanH))
				d_warnings.addWarning(new Warning(String.format(Intl.intl("The pressure of vent %s varies with time."),
					v.getName()), Intl.intl("Converted as a constant pressure; add a PRESSURE_RAMP.")));
		}
	}

	/** @return the names of the surfaces (INERT for none) */
	private static String[] names(Surface[] surfs)
	{
		String[] out = new String[surfs.length];
		for (int i = 0; i < out.length; i++)
			out[i] = surfs[i] != null ? surfs[i].getName() : "INERT";
		return out;
	}

	/** Writes the kept fields and ramps of the record and ends it. */
	private static void record(FDSText text, ARecordObject obj, Map<String, Ramp> ramps)
	{
		ramps(text, obj.getRamps(), ramps);
		text.fields(obj.getParams()).end();
	}

	private static void ramps(FDSText text, Map<String, Ramp> named, Map<String, Ramp> all)
	{
		for (Map.Entry<String, Ramp> e : named.entrySet()) {
			text.field(e.getKey(), e.getValue().id);
			all.putIfAbsent(e.getValue().id, e.getValue());
		}
	}

	private static void plot3d(FDSText text, eltabex.legacy_2012_1.domain.Serialized legacy)
	{
		List<IQuantity> qs = legacy.plot3d.getQuantities();
		if (qs.isEmpty())
			return;
		String[] names = new String[qs.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = quantity(qs.get(i));
		text.field("PLOT3D_QUANTITY(1:" + names.length + ")", names);
	}

	private static void rgb(FDSText text, Color c)
	{
		if (c == null)
			return;
		text.field("RGB", new int[] { c.getRed(), c.getGreen(), c.getBlue() });
		if (c.getAlpha() < 255)
			text.field("TRANSPARENCY", c.getAlpha() / 255.0);
	}

	/** @return the FDS ID of a named object: its name, made unique where names repeat; null if unnamed */
	private String tag(ARecordObject obj)
	{
		String name = obj.getName();
		if (name == null)
			return null;
		String tag = name;
		for (int i = 2; d_tagged.containsKey(tag); i++)
			tag = name + "~" + i;
		d_tags.put(obj, tag);
		d_tagged.put(tag, obj);
		return tag;
	}

	private static String quantity(IQuantity q)
	{
		return q != null ? q.get().name : null;
	}

	private static double[] xb(thunderheadeng.geometry.objs.IGeom geom)
	{
		return xb(geom.getBoundingBox(new AABox()));
	}

	private static double[] xb(AABox b)
	{
		return new double[] { b.getMinX(), b.getMaxX(), b.getMinY(), b.getMaxY(), b.getMinZ(), b.getMaxZ() };
	}

	private static double[] xyz(javax.vecmath.Tuple3d p)
	{
		return new double[] { p.x, p.y, p.z };
	}

	private static int ior(Vector3d n)
	{
		double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
		if (ax >= ay && ax >= az)
			return n.x < 0 ? -1 : 1;
		if (ay >= az)
			return n.y < 0 ? -2 : 2;
		return n.z < 0 ? -3 : 3;
	}

	/**
	 * Puts the converted obstructions, holes and vents into groups like the old model's, gives back
	 * the names made unique for FDS, and their enabled states and relative texture origins.
	 */
	private void placeModelObjects(Serialized target, eltabex.legacy_2012_1.domain.Serialized legacy)
	{
		Map<ARecordObject, IModelObj> converted = new IdentityHashMap<>();
		for (IModelObj obj : new ArrayList<>(target.obstructions.flatten())) {
			ARecordObject old = d_tagged.get(obj.getName());
			if (old == null)
				continue;
			converted.put(old, obj);
			if (obj instanceof NamedPyroObject && !obj.getName().equals(old.getName()))
				((NamedPyroObject) obj).setName(old.getName());
			obj.setEnabled(old.isEnabled());
			if (old instanceof Vent && ((Vent) old).getTextureOrigin() != null
				&& ((Vent) old).getTextureOrigin().isRelativeToObj() && obj instanceof eltabex.domain.geom.Vent)
				((eltabex.domain.geom.Vent) obj).setTextureOrigin(
					(eltabex.domain.geom.TexOrigin) d_dict.get(((Vent) old).getTextureOrigin()));
		}
		placeGroup(legacy.obstructions, target.obstructions, target.obstructions, converted);
	}

	private static void placeGroup(Composite<? extends eltabex.legacy_2012_1.domain.IPyroObject> old, ModelComposite root,
		ModelComposite group, Map<ARecordObject, IModelObj> converted)
	{
		for (Object member : old.getMembers()) {
			if (member instanceof eltabex.legacy_2012_1.domain.geom.ModelComposite) {
				eltabex.legacy_2012_1.domain.geom.ModelComposite sub = (eltabex.legacy_2012_1.domain.geom.ModelComposite) member;
				ModelComposite copy = new ModelComposite(sub.getName());
				copy.setEnabled(sub.isEnabled());
				group.add(copy);
				placeGroup(sub, root, copy, converted);
			} else if (converted.containsKey(member) && group != root) {
				IModelObj obj = converted.get(member);
				root.remove(obj);
				group.add(obj);
			}
		}
	}

	/** Gives the converted objects of a list the enabled states of the old objects of the same name. */
	private void applyStates(Iterable<? extends IPyroObject> converted, Composite<?> old)
	{
		Map<String, Boolean> enabled = new HashMap<>();
		for (Object o : old.flatten(INamed.class)) {
			INamed n = (INamed) o;
			if (n.getName() != null)
				enabled.put(d_tags.getOrDefault(n, n.getName()), n.isEnabled());
		}
		for (IPyroObject obj : converted) {
			if (obj instanceof NamedPyroObject) {
				NamedPyroObject named = (NamedPyroObject) obj;
				Boolean on = enabled.get(named.getName());
				ARecordObject old2 = d_tagged.get(named.getName());
				if (old2 != null && !named.getName().equals(old2.getName()))
					named.setName(old2.getName());
				if (on != null)
					obj.setEnabled(on);
			}
		}
	}

	/**
	 * Gives the converted surfaces the textures of the old ones, as appearances: an appearance of
	 * the same name already known is taken, else one is made from the texture image (from the model,
	 * or the data folder).
	 */
	private void applyTextures(Serialized target, eltabex.legacy_2012_1.domain.Serialized legacy, MaterialDB appearances)
	{
		Map<String, Material> made = new HashMap<>();
		for (Surface s : legacy.surfmgr) {
			TextureInfo info = s.getTextureInfo();
			eltabex.domain.boundcond.surf.Surface surf = target.surfmgr.get(s.getName());
			if (info == null || surf == null)
				continue;
			Material app = made.get(info.getTexID());
			if (app == null) {
				Material known = appearances != null ? appearances.get(info.getTexID()) : null;
				app = known != null ? known.clone() : newAppearance(legacy, info, s.getColor());
				if (app == null) {
					d_warnings.addWarning(new Warning(String.format(Intl.intl("The texture %1$s of surface %2$s could not be found."),
						info.getTexID(), s.getName()), Intl.intl("Texture Removed")));
					continue;
				}
				if (target.appearances.get(app.getName()) == null)
					target.appearances.add(app);
				made.put(info.getTexID(), app);
			}
			surf.setAppearance(app);
		}
	}

	private Material newAppearance(eltabex.legacy_2012_1.domain.Serialized legacy, TextureInfo info, Color color)
	{
		IImage image = null;
		Texture tex = legacy.textures.getTexture(info.getTexID());
		if (tex != null && tex.isValid())
			image = (IImage) d_dict.get(tex.getImage());
		else if (d_dataDir != null && new File(d_dataDir, info.getTexID()).isFile())
			image = MaterialDB.loadImage(new File(d_dataDir, info.getTexID()).getAbsolutePath());
		if (image == null)
			return null;
		int alpha = color != null ? color.getAlpha() : 255;
		MatAttrs attrs = new MatAttrs(new Color(255, 255, 255, alpha),
			thunderheadeng.scene3d.geom.Texture.repeated(image, "uvset"), 1.0);
		return new Material(info.getTexID(), attrs, info.getWidth(), info.getHeight());
	}

	private static eltabex.domain.ResultsArchive.IMethod method(ResultsArchive.IMethod m)
	{
		if (m == ResultsArchive.COMPRESSED)
			return eltabex.domain.ResultsArchive.COMPRESSED;
		if (m == ResultsArchive.UNCOMPRESSED)
			return eltabex.domain.ResultsArchive.UNCOMPRESSED;
		return eltabex.domain.ResultsArchive.DIRECTORY;
	}
}
