package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.ARecordObject;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.Ramp;
import eltabex.legacy_2012_1.domain.Serialized;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.io.fds.IFDSRecordParser;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.units.UnitPoint3D;

/**
 * Base of the readers of FDS 5 records into a 2012.1 model: a record it does not take, or one
 * with an error (reported as a warning), stays with the model's additional records.
 */
public abstract class AFDS5Parser implements IFDSRecordParser
{
	private final FDS5ParsingInfo d_info;
	/**
	 * Null when the parser is built with the one-argument constructor.
	 */
	private final RampParser d_ramps;

	protected AFDS5Parser(FDS5ParsingInfo info, RampParser ramps)
	{
		d_info = info;
		d_ramps = ramps;
	}

	/** A parser that names no ramps. */
	protected AFDS5Parser(FDS5ParsingInfo info)
	{
		this(info, null);
	}

	protected FDS5ParsingInfo getParsingInfo()
	{
		return d_info;
	}

	protected Serialized model()
	{
		return d_info.getContainer().ser;
	}

	protected PyroMod getContainer()
	{
		return d_info.getContainer();
	}

	@Override
	public void getUnsupportedFields(String type, Set<String> fields)
	{
	}

	/**
	 * A record goes to extras when no subclass takes it or when its fields are malformed; a
	 * malformed record also adds a warning. Exceptions other than FDSRecordFormatException reach
	 * the caller.
	 */
	@Override
	public void process(Collection<FDSParseRecord> records, Collection<FDSParseRecord> extras) throws FDSParseException
	{
		for (FDSParseRecord rec : records) {
			try {
				// Each record gets its own Params, from which its fields are taken.
				if (!process(new Params(rec)))
					extras.add(rec);
			} catch (FDSRecordFormatException e) {
				d_info.addWarning(rec, e.getMessage(), Intl.intl("Adding to additional records section."));
				extras.add(rec);
			}
		}
	}

	/** @return whether the record was taken into the model; by default, whether the record as read was */
	protected boolean process(Params rec) throws FDSRecordFormatException
	{
		return process(rec.rec);
	}

	/** @return whether the record was taken into the model (not, unless a parser reads it so) */
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		return false;
	}

	@Override
	public void postProcess() throws FDSParseException
	{
		// postProcess runs once every parser has read its records, so done may rely on records of
		// other types.
		done();
	}

	/** Finishes once every record is read. */
	protected void done() throws FDSRecordFormatException
	{
	}

	protected void addWarning(Params rec, String warning, String action)
	{
		d_info.addWarning(rec.rec, warning, action);
	}

	protected void addWarning(FDSParseRecord rec, String warning, String action)
	{
		d_info.addWarning(rec, warning, action);
	}

	/** An object the read added to the model joins the model's geometric proximity search. */
	protected void flagObjectAdded(IPyroObject obj)
	{
		if (obj instanceof IPyroGeomSrc)
			getContainer().getGeomProx().add((IPyroGeomSrc) obj);
	}

	/**
	 * Reads the quantity a record measures, with the particle, species, material, duct or node it
	 * is measured on.
	 *
	 * @param flags       output types the quantity must allow, or null
	 * @param warningInst what is done when the quantity is not valid
	 * @param throwExc    whether an invalid quantity throws rather than gives a warning
	 * @return the quantity, or null when it is absent or not valid
	 */
	protected IQuantity parseQuantity(FDSParseRecord rec, String qtyField, String partField, String specField,
		String matlField, String ductField, String nodeField, Integer flags, String warningInst, boolean mustOccur,
		boolean throwExc) throws FDSRecordFormatException
	{
		try {
			Params p = new Params(rec);
			String name = p.takeString(qtyField);
			if (name == null) {
				if (mustOccur)
					throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s must specify a quantity."), rec.getType()));
				return null;
			}
			Quantity q = Quantity.get(name);
			// All flag bits must be set: flags 0b101 with outputTypes 0b100 gives 0b100, so the
			// quantity is rejected.
			if (flags != null && (q.outputTypes & flags) != flags) {
				addWarning(rec, String.format(Intl.intl("Quantity %s is invalid for output."), name), warningInst);
				return null;
			}
			// Named objects are gathered in the order particle, species, material, duct, node.
			List<IPyroObject> objs = new ArrayList<>();
			Serialized m = model();
			addNamed(rec, p, partField, m.particles, objs);
			addNamed(rec, p, specField, m.exSpecs, objs);
			addNamed(rec, p, matlField, m.matmgr, objs);
			// Ducts and nodes are both looked up in the HVAC system.
			addNamed(rec, p, ductField, m.hvacSystem, objs);
			addNamed(rec, p, nodeField, m.hvacSystem, objs);
			return objs.isEmpty() ? Quantity.ref(q) : Quantity.ref(q, objs.toArray(new IPyroObject[objs.size()]));
		} catch (FDSRecordFormatException e) {
			if (throwExc)
				throw e;
			addWarning(rec, e.getMessage(), warningInst);
			return null;
		}
	}

	/** Adds the objects of the list that the field names. */
	private static void addNamed(FDSParseRecord rec, Params p, String field, Composite<?> list, List<IPyroObject> objs)
		throws FDSRecordFormatException
	{
		// An absent field adds nothing, but any undefined name fails the whole quantity.
		String[] names = p.takeStrings(field);
		if (names == null)
			return;
		for (String n : names) {
			IPyroObject o = list.get(n);
			if (o == null)
				throw new FDSRecordFormatException(rec, String.format(Intl.intl("%1$s %2$s is not defined."), field, n));
			objs.add(o);
		}
	}

	/** @return the corners (lowest, highest) of the box that the field gives, or null when absent */
	protected static UnitPoint3D[] parseXB(FDSParseRecord rec, String recName, String xbField, boolean mustOccur)
		throws FDSRecordFormatException
	{
		// XB is x1,x2,y1,y2,z1,z2 in meters, and each pair is sorted, so 2,1,0,3,5,4 gives corners
		// (1,0,4) and (2,3,5).
		double[] xb = new Params(rec).takeDoubles(xbField, 6);
		if (xb == null) {
			if (mustOccur)
				throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s must specify geometry."), recName));
			return null;
		}
		return new UnitPoint3D[] {
			new UnitPoint3D(new Point3d(Math.min(xb[0], xb[1]), Math.min(xb[2], xb[3]), Math.min(xb[4], xb[5])), SI.METER),
			new UnitPoint3D(new Point3d(Math.max(xb[0], xb[1]), Math.max(xb[2], xb[3]), Math.max(xb[4], xb[5])), SI.METER) };
	}

	/** @return the point that the field gives, or null when absent */
	protected static UnitPoint3D parseLoc(FDSParseRecord rec, String recName, String locField, boolean mustOccur)
		throws FDSRecordFormatException
	{
		// Three values taken as a point in meters.
		double[] xyz = new Params(rec).takeDoubles(locField, 3);
		if (xyz == null) {
			if (mustOccur)
				throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s is missing a location."), recName));
			return null;
		}
		return new UnitPoint3D(new Point3d(xyz), SI.METER);
	}

	/** Takes XB as a box, with the bounds put in order; @return null if absent */
	protected static AABoxGeom takeBox(Params rec) throws FDSRecordFormatException
	{
		// Sorted as in parseXB, but as plain numbers without a unit.
		double[] xb = rec.takeDoubles("XB", 6);
		if (xb == null)
			return null;
		return new AABoxGeom(new Point3d(Math.min(xb[0], xb[1]), Math.min(xb[2], xb[3]), Math.min(xb[4], xb[5])),
			new Point3d(Math.max(xb[0], xb[1]), Math.max(xb[2], xb[3]), Math.max(xb[4], xb[5])), 0);
	}

	/**
	 * Moves the remaining fields of the record into the object, with the ramps its ramp fields
	 * (RAMP_..., ..._RAMP) name in place of their IDs.
	 */
	protected void keepRest(Params rec, ARecordObject obj)
	{
		// Ramp fields are taken before rest(), so they are not kept a second time as raw
		// parameters.
		Map<String, Ramp> ramps = takeRamps(rec);
		obj.setRamps(ramps);
		obj.setParams(rec.rest());
	}

	/** Takes the ramp fields whose ramps the file defines; @return the ramps by field */
	protected Map<String, Ramp> takeRamps(Params rec)
	{
		// Keeps the fields in the order the record gives them.
		Map<String, Ramp> ramps = new LinkedHashMap<>();
		for (String key : rec.keys()) {
			if (!key.startsWith("RAMP_") && !key.endsWith("_RAMP"))
				continue;
			String[] ids = rec.takeStrings(key);
			// Only a field naming exactly one ramp is resolved; a list or an unknown ID gives a
			// warning, and the field is ignored.
			Ramp ramp = ids != null && ids.length == 1 ? d_ramps.use(ids[0]) : null;
			if (ramp != null)
				ramps.put(key, ramp);
			else
				addWarning(rec, String.format(Intl.intl("%1$s names a ramp the file does not define."), key),
					Intl.intl("Ignoring the field."));
		}
		return ramps;
	}
}
