/*
 * Reads each MULT record into a Multiplier and registers it with the shared parsing info so later
 * records can use it. A record without an ID is not converted: it gets a warning and is left to
 * the additional records section. Offsets, scale pairs, single scalars and index ranges are read
 * as separate fields and handed to the Multiplier constructor, which decides between grid and
 * sequential mode.
 */
package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Parses MULT records.
 */
public class MultParser extends AFDS6Parser {

	public MultParser(FDS6ParsingInfo fds6ParsingInfo) {
		super(fds6ParsingInfo);
	}



	@Override
	public void getRecordTypes(Set<String> recordTypesToParse) {
		recordTypesToParse.add("MULT");
    }



	@Override
	public void getUnsupportedFields(String recordType, Map<String, String> unsupportedFields) {
    }



	@Override
	protected boolean process(FDSParseRecord r) throws FDSRecordFormatException {

		//every multiplier needs a name
		String name = r.getString("ID");
		if(name == null) {
			// Returning false here, after the warning, keeps the record out of the multiplier
			// list.
			addWarning(r, Intl.intl("MULT record does not have an ID."), Intl.intl("Adding to the additional records section."));
			return false;
		}
		
		//scaling vectors
		FDSArray parsedDxb = r.getArray("DXB", /*allowNull=*/true);
		assert parsedDxb.getTotalLength() >= 6;

		//offset
		UnitDouble x0 = r.getUnitDouble("DX0", true);
		UnitDouble y0 = r.getUnitDouble("DY0", true);
		UnitDouble z0 = r.getUnitDouble("DZ0", true);

		// The six DXB entries are split in order into min/max pairs per axis: entries 0-1 for x,
		// 2-3 for y, 4-5 for z. Index 0 of each pair is the min extent, as Multiplier expects.
		UnitDouble[] dxb0 = new UnitDouble[2];
		UnitDouble[] dxb1 = new UnitDouble[2];
		UnitDouble[] dxb2 = new UnitDouble[2];
		dxb0[0] = (UnitDouble)parsedDxb.get(0);
		dxb0[1] = (UnitDouble)parsedDxb.get(1);
		dxb1[0] = (UnitDouble)parsedDxb.get(2);
		dxb1[1] = (UnitDouble)parsedDxb.get(3);
		dxb2[0] = (UnitDouble)parsedDxb.get(4);
		dxb2[1] = (UnitDouble)parsedDxb.get(5);

		// DX, DY and DZ are single per-axis values; Multiplier copies a non-zero one into both
		// ends of that axis pair, overriding DXB.
		UnitDouble dx = r.getUnitDouble("DX", true);
		UnitDouble dy = r.getUnitDouble("DY", true);
		UnitDouble dz = r.getUnitDouble("DZ", true);

		//index ranges
		int ilow = r.getInteger("I_LOWER", true);
		int ihigh = r.getInteger("I_UPPER", true);
		int jlow = r.getInteger("J_LOWER", true);
		int jhigh = r.getInteger("J_UPPER", true);
		int klow = r.getInteger("K_LOWER", true);
		int khigh = r.getInteger("K_UPPER", true);
		// N_LOWER and N_UPPER both zero keep the I, J, K grid ranges; any other pair makes the
		// multiplier sequential over N.
		int nlow = r.getInteger("N_LOWER", true);
		int nhigh = r.getInteger("N_UPPER", true);

		Multiplier mult =
			new Multiplier(
				name,
				new UnitPoint3D(x0, y0, z0),
				dxb0, dxb1, dxb2,
				dx, dy, dz,
				new int[] {ilow, ihigh}, new int[] {jlow, jhigh}, new int[] {klow, khigh},
				new int[] {nlow, nhigh});

		getParsingInfo().addMultipler(mult);

		return true;
    }

}
