/*
 * Describes a box-shaped hole that writes itself as one FDS 4 HOLE record. It is neither solid nor
 * rasterizable, so it has no interior fragment generator. fromLegacy builds the hole from an older
 * file's corners, name and colour, then passes both objects to the base class's legacy conversion.
 * getInputRecords converts the corners to the FDS length unit, adds RGB only when a colour is set,
 * and lets event records take the place of the plain record.
 */
package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.io.FDSInputRecord;

/** A hole of a 2006.2 model (FDS 4 HOLE record): a box cut out of the obstructions it crosses. */
public class AlignedHole extends AAlignedFDSObject
{
	static final long serialVersionUID = 1L;

	public AlignedHole(UnitPoint3D min, UnitPoint3D max, String name, Color color)
	{
		super(min, max, name, color, null);
	}

	/** @return the hole of a file before version 16 */
	public static AlignedHole fromLegacy(eltabex.legacy_2006_2.legacy.v16.AlignedHole legacy)
	{
		AlignedHole h = new AlignedHole(legacy.getMinPoint(), legacy.getMaxPoint(), legacy.getName(), legacy.getColor());
		// The new hole must exist before this call, because the base conversion works on it as
		// well as on the old object.
		AAlignedFDSObject.fromLegacy(legacy, h);
		return h;
	}

	@Override
	protected void fillExtraRecords(FDSInputRecord record)
	{
	}

	/** Writes HOLE with the bounds, colour and events; a hole has no surfaces. */
	@Override
	public void getInputRecords(Collection<FDSInputRecord> records)
	{
		FDSInputRecord rec = new FDSInputRecord();
		rec.setType("HOLE");
		Unit u = FdsSISystem.getInstance().getLengthUnit();
		// XB is ordered by axis, not by corner: x min, x max, y min, y max, z min, z max.
		rec.setValue("XB", new Vector<Double>(List.of(getMinPoint().x(u), getMaxPoint().x(u), getMinPoint().y(u),
			getMaxPoint().y(u), getMinPoint().z(u), getMaxPoint().z(u))));
		if (getColor() != null) {
			// getRGBComponents gives red, green, blue and alpha from 0 to 1, and alpha is dropped;
			// for example, pure red is written as 1.0, 0.0, 0.0.
			float[] c = getColor().getRGBComponents(null);
			rec.setValue("RGB", new Vector<Double>(List.of((double) c[0], (double) c[1], (double) c[2])));
		}
		rec.setComment(getName());
		Collection<FDSInputRecord> events = getEventInputRecords(rec);
		// When there are events, only the event records built from rec are added; otherwise rec is
		// added alone.
		records.addAll(events.isEmpty() ? List.of(rec) : events);
	}

	@Override
	public String getFDSType()
	{
		return "HOLE";
	}

	@Override
	public String getTypeDescription()
	{
		return "Hole";
	}

	@Override
	public boolean isRasterizable()
	{
		return false;
	}

	@Override
	public boolean isSolid()
	{
		return false;
	}

	@Override
	public IFDSFragGenerator getInteriorFragGenerator()
	{
		return null;
	}
}
