/*
 * Reads ISOF records into isosurfaces kept one per quantity. A record whose quantity already has
 * an isosurface adds its VALUE list to that surface's contours instead of creating a second one.
 * Velocity surfaces also get a sign from VELO_INDEX.
 */
package eltabex.io.fds.v6.parsers;

import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.output.Isosurface;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

public class IsofParser extends AFDS6Parser
{
	public IsofParser(FDS6ParsingInfo parsingInfo)
	{
		super(parsingInfo);
	}


	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("ISOF");
	}



	@Override
	public void getUnsupportedFields(String type, Map<String, String> unsupported)
	{
		unsupported.put("REDUCE_TRIANGLES", "UNSUPPORTED");
	}


	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException
	{
		IQuantity qty = parseQuantity(rec, "QUANTITY", null, "SPEC_ID", null, null, null,
			32, Intl.intl("ISOF ignored"), true, false);

		// A null quantity drops the record.
		if (qty == null)
		{
			return false;
		}

		// Values are read in the SI unit of the quantity's unit type.
		List<UnitDouble> values = rec.getUnitDoubleList(
			"VALUE", SIUS.unit(qty.get().unitType), false
		);
		if (values == null)
		{
			addWarning(rec,
				Intl.intl("No values specified for ISOF record."),
				Intl.intl("ISOF record ignored")
			);
			return false;
		}

		// Add as a new contour level for an existing ISOF or create a new ISOF
		Isosurface iso = getContainer().getIsofList().getIso(qty);
		if (iso == null)
		{
			iso = new Isosurface(qty, values);
			getContainer().getIsofList().add(iso);
		}
		else
		{
			// New values come first, then the existing contours: existing [300] plus VALUE=500
			// gives [500, 300].
			values.addAll(iso.getContours());
			iso.setContours(values);
		}

		// Velocity sign, if needed
		if (qty.get().equals(Quantity.VELOCITY))
		{
			// VELO_INDEX selects the velocity sign and is read only for velocity.
			iso.setVelocitySign(
				parseVelocitySign(
					rec,
					rec.getInteger("VELO_INDEX", true).intValue()
				)
			);
		}

		// Flagged even when the values were merged into an existing isosurface.
		flagObjectAdded(iso);

		return true;
	}
}
