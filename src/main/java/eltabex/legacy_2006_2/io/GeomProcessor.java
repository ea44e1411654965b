/*
 * Turns one OBST, HOLE or VENT record into a model object. read builds the box, colour and
 * per-type settings (block surfaces and flags, or vent surface and normal), then reads the events
 * and warns about each key it does not read. It then adds the object to the model's wall list and
 * flags its class as affected. bounds takes XB or, for a vent, a CB face of the first grid.
 * Exceptions thrown here go to ATypeProcessor.process, which either stops the read or keeps the
 * record, depending on the debug level.
 */
package eltabex.legacy_2006_2.io;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.AbstractFDSObject;
import eltabex.legacy_2006_2.domain.AlignedBlock;
import eltabex.legacy_2006_2.domain.AlignedHole;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.Vent;

import thunderheadeng.units.UnitDouble;

/**
 * Reads the OBST, HOLE or VENT records of an FDS 4 file: bounds (XB, or CB for a vent on a mesh
 * boundary), surfaces, colour, options, and the events that create, remove, open or close the
 * object by time or by heat detector. The objects are named by the record comment.
 */
class GeomProcessor extends ATypeProcessor
{
	/**
	 * Keys read for every type; OBST and VENT add their own sets below, and HOLE reads only these
	 * and its event keys.
	 */
	private static final Set<String> COMMON = Set.of("XB", "RGB", "COLOR");
	private static final Set<String> OBST = Set.of("SURF_ID", "SURF_IDS", "SURF_ID6", "PERMIT_HOLE", "SAWTOOTH", "THICKEN");
	private static final Set<String> VENT = Set.of("SURF_ID", "IOR", "CB");
	/**
	 * Index order encodes the face: index/2 is the axis (x, y, z), and an odd index means the high
	 * side.
	 */
	private static final String[] CB = { "XBAR0", "XBAR", "YBAR0", "YBAR", "ZBAR0", "ZBAR" };

	GeomProcessor(FDSParsingInfo info, String type)
	{
		super(info, type);
	}

	@Override
	protected boolean read(FDSInputRecord rec) throws FDSRecordFormatException
	{
		// An empty comment counts as no name.
		String name = rec.getComment() != null && !rec.getComment().isEmpty() ? rec.getComment() : null;
		UnitPoint3D[] box = bounds(rec);
		Color color = parseColor(rec);
		AbstractFDSObject obj;
		if (d_type.equals(FDSInputRecord.OBST)) {
			// The default material goes in first, and the loop below then overwrites all six
			// faces.
			AlignedBlock b = new AlignedBlock(box[0], box[1], name, color, getParsingInfo().getDefaultMaterial());
			Material[] faces = surfaces(rec);
			// A single SURF_ID gives an array of length 1, so every face takes element 0.
			for (int i = 0; i < 6; i++)
				b.setMaterial(i, faces[faces.length == 1 ? 0 : i]);
			b.setPermitsHole(rec.extractBoolean(FDSInputRecord.PERMIT_HOLE, true));
			b.setIsSawtoothed(rec.extractBoolean(FDSInputRecord.SAWTOOTH, true));
			b.setIsThickened(rec.extractBoolean(FDSInputRecord.THICKEN, false));
			obj = b;
		} else if (d_type.equals(FDSInputRecord.HOLE)) {
			obj = new AlignedHole(box[0], box[1], name, color);
		} else {
			Object sid = rec.getValue("SURF_ID");
			// With no SURF_ID string, the vent takes the default material.
			Vent v = new Vent(name, sid instanceof String ? material(rec, (String) sid) : getParsingInfo().getDefaultMaterial());
			v.setActualGeometry(box[0], box[1]);
			v.setColor(color);
			if (rec.getValue("IOR") != null) {
				int ior = rec.extractInt("IOR", 0, null);
				// An IOR that does not fit the vent's plane is only warned about, and the vent
				// keeps the normal it already had.
				if (v.isFDSNormalValid(ior))
					v.setFDSNormal(ior);
				else
					addWarning(rec, String.format(Intl.intl("IOR=%d does not fit the vent's plane."), ior), Intl.intl("Ignoring IOR."));
			}
			obj = v;
		}
		// parseColor returns null for INVISIBLE, so this check is the only effect of that name.
		if ("INVISIBLE".equals(rec.getValue("COLOR")))
			obj.setVisible(false);
		events(rec, obj);
		for (String key : rec.getKeys()) {
			// Warns once per key that is not common, not in this type's set and not an event
			// field.
			if (!COMMON.contains(key) && !(d_type.equals(FDSInputRecord.OBST) ? OBST : d_type.equals(FDSInputRecord.VENT) ? VENT : Set.of()).contains(key)
				&& !eventKey(obj, key))
				addWarning(rec, String.format(Intl.intl("%s is not read by this version."), key), Intl.intl("Ignoring the field."));
		}
		getContainer().ser.d_walls.add(obj);
		flagPyroTypeAffected(obj.getClass());
		return true;
	}

	@Override
	public void done()
	{
	}

	private UnitPoint3D[] bounds(FDSInputRecord rec) throws FDSRecordFormatException
	{
		Unit m = FdsSISystem.getInstance().getLengthUnit();
		Object xb = rec.getValue("XB");
		double[] v = new double[6];
		// XB wins over CB whenever it gives six numbers.
		if (xb instanceof List && ((List<?>) xb).size() == 6) {
			for (int i = 0; i < 6; i++)
				v[i] = ((Number) ((List<?>) xb).get(i)).doubleValue();
		} else if (d_type.equals(FDSInputRecord.VENT) && rec.getValue("CB") instanceof String
			&& getContainer().getGridManager().size() > 0) {
			int side = java.util.Arrays.asList(CB).indexOf(rec.getValue("CB"));
			if (side < 0)
				throw new FDSRecordFormatException(rec, "Unknown CB: " + rec.getValue("CB"));
			// Only the first grid from the manager's iterator is used.
			Grid g = getContainer().getGridManager().iterator().next();
			double[] lo = { g.getMinPoint().x(m), g.getMinPoint().y(m), g.getMinPoint().z(m) };
			double[] hi = { g.getMaxPoint().x(m), g.getMaxPoint().y(m), g.getMaxPoint().z(m) };
			for (int a = 0; a < 3; a++) {
				v[2 * a] = lo[a];
				v[2 * a + 1] = hi[a];
			}
			// Example: CB=YBAR has index 3, which is axis 1 (y), high side, so both y bounds
			// become the grid's max y, giving a flat box over that whole face.
			v[side / 2 * 2] = v[side / 2 * 2 + 1] = side % 2 == 0 ? lo[side / 2] : hi[side / 2];
		} else
			throw new FDSRecordFormatException(rec, Intl.intl("XB must give six numbers."));
		// Sorting each pair makes reversed input such as x from 2 to 1 give the box from 1 to 2.
		return new UnitPoint3D[] { new UnitPoint3D(Math.min(v[0], v[1]), Math.min(v[2], v[3]), Math.min(v[4], v[5]), m),
			new UnitPoint3D(Math.max(v[0], v[1]), Math.max(v[2], v[3]), Math.max(v[4], v[5]), m) };
	}

	/** @return one material, or six (-x, +x, -y, +y, -z, +z) from SURF_IDS (top, sides, bottom) or SURF_ID6 */
	private Material[] surfaces(FDSInputRecord rec) throws FDSRecordFormatException
	{
		Object one = rec.getValue("SURF_ID"), three = rec.getValue("SURF_IDS"), six = rec.getValue("SURF_ID6");
		if (one instanceof String)
			return new Material[] { material(rec, (String) one) };
		if (three instanceof List && ((List<?>) three).size() == 3) {
			Material top = material(rec, (String) ((List<?>) three).get(0)), side = material(rec, (String) ((List<?>) three).get(1)),
				bottom = material(rec, (String) ((List<?>) three).get(2));
			// SURF_IDS lists top, sides, bottom, so top goes to +z (index 5) and bottom to -z
			// (index 4).
			return new Material[] { side, side, side, side, bottom, top };
		}
		if (six instanceof List && ((List<?>) six).size() == 6) {
			Material[] out = new Material[6];
			for (int i = 0; i < 6; i++)
				out[i] = material(rec, (String) ((List<?>) six).get(i));
			return out;
		}
		// With no surface keys, the default material is used without a warning.
		return new Material[] { getParsingInfo().getDefaultMaterial() };
	}

	private Material material(FDSInputRecord rec, String id)
	{
		// Predefined names are checked before the model's own materials, so a model surface with a
		// predefined name is never used.
		Material m = Material.isPredefinedMaterial(id) ? Material.getPredefinedMaterial(id) : getContainer().getMaterials().get(id);
		if (m == null) {
			addWarning(rec, String.format(Intl.intl("Surface %s is not defined."), id), Intl.intl("Using INERT."));
			// An unknown name falls back to the parsing default, which is MISC SURF_DEFAULT when
			// set.
			m = getParsingInfo().getDefaultMaterial();
		}
		return m;
	}

	/** Reads the events: times (kind 0) and heat detector labels (kind 1, ANY for any detector). */
	private void events(FDSInputRecord rec, AbstractFDSObject obj)
	{
		for (int type = 0; type < 2; type++) {
			// Each map entry pairs an event key with the record field that holds its values.
			for (Map.Entry<Integer, String> e : obj.getEventInputRecordMap(type).entrySet()) {
				Object v = rec.getValue(e.getValue());
				// A single value is wrapped in a list and an absent one gives none; values of
				// other kinds are skipped.
				for (Object when : v instanceof List ? (List<?>) v : v == null ? List.of() : List.of(v)) {
					if (type == 0 && when instanceof Double)
						obj.addEvent(0, e.getKey(), new UnitDouble((Double) when, FdsSISystem.getInstance().getTimeUnit()));
					else if (type == 1 && "ANY".equals(when))
						obj.setCanBeTriggeredByAnyHeatDetector(true, 1);
					else if (type == 1 && when instanceof String)
						obj.addEvent(1, e.getKey(), when);
				}
			}
		}
	}

	private static boolean eventKey(AbstractFDSObject obj, String key)
	{
		// A field counts as an event key if either kind of event map names it.
		return obj.getEventInputRecordMap(0).containsValue(key) || obj.getEventInputRecordMap(1).containsValue(key);
	}
}
