package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.output.ProfRec;
import eltabex.domain.quantity.IQuantity;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * FDS6 Parser for &PROF records.  EltaBex currently only supports importing 'IOR', 'QUANTITY' and 'XYZ'
 * fields from &PROF records.
 *
 */
public class ProfParser extends AFDS6Parser {

	/**
	 * Constructs a new FDS6 parser, saving the given FDSParsingInfo block.
	 *
	 * @param fdsParsingInfo - Parsing info block being used to transfer information between parsors.
	 */
	public ProfParser(FDS6ParsingInfo fdsParsingInfo) {
		super(fdsParsingInfo);
	}

	/* (non-Javadoc)
	 * @see eltabex.io.fds.v6.parsers.AFDS6Parser#getRecordTypes(java.util.Set)
	 */
	@Override
	public void getRecordTypes(Set<String> denormalizeList) {
		denormalizeList.add("PROF");
	}

	/* (non-Javadoc)
	 * @see eltabex.io.fds.v6.parsers.AFDS6Parser#getUnsupportedFields(java.lang.String, java.util.Map)
	 */
	@Override
	public void getUnsupportedFields(String recType, Map<String, String> unsupportedFields) {
		// No unsupported fields.
	}

	/* (non-Javadoc)
	 * @see eltabex.io.fds.v6.parsers.AFDS6Parser#process(eltabex.io.fds.FDSParseRecord)
	 */
	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		int ior;
		int ignoredFlag = 0;
		String objID;
		String ignoredMsg;

		IQuantity quant;

		UnitPoint3D pt3D;

		ProfRec profRec;

		FDSArray fdsXyzArr;

		// We ignore all PROF related records that do not have the three important fields of:  IOR, QUANTITY and XYZ.

		if (!rec.contains("IOR")) {
			// Each missing field sets its own bit so all absent fields get a warning, not just the
			// first.
			ignoredFlag |= 1 << 1;
		}

		if (!rec.contains("QUANTITY")) {
			ignoredFlag |= 1 << 2;
		}

		if (!rec.contains("XYZ")) {
			ignoredFlag |= 1 << 3;
		}

		ignoredMsg = Intl.intl("PROF Record Ignored");

		if ((ignoredFlag & (1 << 1)) > 0) {
			addWarning(rec, Intl.intl("Unable to process PROF record: IOR missing"), ignoredMsg);
		}

		if ((ignoredFlag & (1 << 2)) > 0) {
			addWarning(rec, Intl.intl("Unable to process PROF record: QUANTITY missing"), ignoredMsg);
		}

		if ((ignoredFlag & (1 << 3)) > 0) {
			addWarning(rec, Intl.intl("Unable to process PROF record: XYZ missing"), ignoredMsg);
		}

		// Any missing field drops the record; returning false marks it unprocessed.
		if (ignoredFlag > 0) {
			return false;
		}

		objID = getValidName(rec, "ID", ProfRec.class);

		// 256 is the PROF output type flag.
		quant = parseQuantity(rec, "QUANTITY", null, null, null, null, null, 256, ignoredMsg, true, false);
		if (quant == null) {
			return false;
		}

		ior = rec.getInteger("IOR");

		fdsXyzArr = rec.getArray("XYZ", true);

		// XYZ is assumed to hold at least three unit values; only the first three are used.
		pt3D = new UnitPoint3D((UnitDouble)fdsXyzArr.get(0), (UnitDouble)fdsXyzArr.get(1), (UnitDouble)fdsXyzArr.get(2));

		profRec = new ProfRec(objID, ior, quant, pt3D);

		// Reuses the flag variable for the duplicate check; nonzero means an equal PROF already
		// exists and convertToReturn decides the result.
		ignoredFlag = existsStatus(rec, profRec, ProfRec.class);
		if (ignoredFlag != 0) {
			return convertToReturn(ignoredFlag);
		}

		getContainer().getProfList().add(profRec);

		flagObjectAdded(profRec);

		return true;
	}
}
