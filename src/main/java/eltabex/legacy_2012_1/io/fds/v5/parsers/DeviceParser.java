/*
 * Each DEVC record becomes a Device added to the model, and the record is always taken. Fields it
 * does not read are kept on the device with its ramps. A record with neither XYZ nor XB throws,
 * which the base class reports as a warning while keeping the record as additional text.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.domain.devices.Device;
import eltabex.legacy_2012_1.domain.devices.DeviceProp;
import eltabex.legacy_2012_1.domain.quantity.Quantity;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Reads the DEVC records of an FDS 5 file: location (XYZ with ORIENTATION and ROTATION, or XB),
 * QUANTITY and the property (PROP_ID) read before. A PROP_ID the file does not define stays as
 * written.
 */
public class DeviceParser extends AFDS5Parser
{
	/**
	 * Used to look up PROP_ID among the properties that PropParser has read.
	 */
	private final PropParser d_props;

	public DeviceParser(FDS5ParsingInfo info, RampParser ramps, PropParser props)
	{
		super(info, ramps);
		d_props = props;
	}

	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("DEVC");
	}

	@Override
	protected boolean process(Params rec) throws FDSRecordFormatException
	{
		String name = rec.takeString("ID");
		double[] xyz = rec.takeDoubles("XYZ", 3);
		// XYZ and XB are both taken, so a record giving both keeps both.
		AABoxGeom box = takeBox(rec);
		if (xyz == null && box == null)
			throw new FDSRecordFormatException(rec.rec, Intl.intl("A DEVC record needs XYZ or XB."));
		double[] orient = rec.takeDoubles("ORIENTATION", 3);
		Double rot = rec.takeDouble("ROTATION");
		String qty = rec.takeString("QUANTITY");
		DeviceProp prop = null;
		if (rec.has("PROP_ID")) {
			// A fresh Params reads PROP_ID without consuming it. It is taken only when found, so
			// an unknown ID stays among the rest and is written back unchanged.
			prop = d_props.find(new Params(rec.rec).takeString("PROP_ID"));
			if (prop != null)
				rec.takeString("PROP_ID");
		}
		// Coordinates are in meters and ROTATION is in degrees.
		Device devc = new Device(name, xyz != null ? new UnitPoint3D(new Point3d(xyz), SI.METER) : null,
			orient != null ? new Vector3d(orient) : null, rot != null ? new UnitDouble(rot, NonSI.DEGREE_ANGLE) : null,
			box, qty != null ? Quantity.ref(Quantity.get(qty)) : null, prop);
		keepRest(rec, devc);
		model().devices.add(devc);
		return true;
	}
}
