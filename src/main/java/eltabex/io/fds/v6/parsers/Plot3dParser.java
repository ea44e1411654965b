/*
 * Reads the PLOT3D fields of a DUMP record into the container's Plot3d output settings. Each
 * PLOT3D_QUANTITY entry is paired by position with the optional species, particle and velocity
 * index arrays, turned into a quantity, and kept only if it supports Plot3D output. The kept
 * quantities and a velocity sign replace the Plot3d's previous settings, and the Plot3d is then
 * flagged as added.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.output.Plot3d;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

/** FDS6 Parser for the PLOT3D fields of the &DUMP record.
 *
 */
public class Plot3dParser extends AFDS6Parser {

	/** Constructs a new FDS6 parser for handling the PLOT3D fields of the &DUMP record.
	 *
	 * @param fdsParsingInfo - Parsing info block being used to transfer information between parsors.
	 */
	public Plot3dParser(FDS6ParsingInfo fdsParsingInfo) {
		super(fdsParsingInfo);
	}

	/* (non-Javadoc)
	 * @see eltabex.io.fds.v6.parsers.AFDS6Parser#getRecordTypes(java.util.Set)
	 */
	@Override
	public void getRecordTypes(Set<String> denormalizeList) {
		denormalizeList.add("DUMP");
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
		FDSArray quantArr, specIDArr, partIDArr, veloIndexArr;

		List<IQuantity> plotQuantList;

		Plot3d plot3d;

		VelocitySign velPlotDir;

		String fdsQuantName, fdsPartID, fdsSpecID;

		Integer veloIdx;

		IQuantity quant;

		quantArr = rec.getArray("PLOT3D_QUANTITY", true);
		// A record with no PLOT3D_QUANTITY still counts as handled, and the Plot3d is left
		// unchanged.
		if (quantArr == null) {
			return true;
		}

		specIDArr = rec.getArray("PLOT3D_SPEC_ID", true);
		partIDArr = rec.getArray("PLOT3D_PART_ID", true);
		veloIndexArr = rec.getArray("PLOT3D_VELO_INDEX", true);

		plotQuantList = new ArrayList<>(5);

		// This default is kept unless a VELOCITY entry is accepted; if several are, the last one's
		// index wins.
		velPlotDir = VelocitySign.ALWAYS_POSITIVE;

		// Only the first five entries are read; with seven quantities, indices 0 to 4 are used and
		// the rest are dropped without a warning.
		for (int i = 0;  i < Math.min(quantArr.getTotalLength(), 5); ++i) {
			fdsQuantName = (String)quantArr.get(i);
			if (fdsQuantName == null) {
				continue;
			}

			// The side arrays are parallel to the quantity array, so entry i of each one belongs
			// to quantity i.
			fdsSpecID = null;
			if (specIDArr != null) {
				fdsSpecID = (String)specIDArr.get(i);
			}

			fdsPartID = null;
			if (partIDArr != null) {
				fdsPartID = (String)partIDArr.get(i);
			}

			veloIdx = null;
			if (veloIndexArr != null) {
				veloIdx = (Integer)veloIndexArr.get(i);
			}

			quant = getQuantityMap().parseQuantity(super.getParsingInfo(), rec, fdsQuantName, fdsPartID, fdsSpecID, null, null, null);
			if (quant == null) {
				continue;
			}

			// 64 is the Plot3D output type flag.
			if (!QuantityUtil.canOutputAll(quant.get(), 64)) {
				addWarning(rec, String.format(Intl.intl("Quantity %s is invalid for Plot3D output."), fdsQuantName),
						Intl.intl("Quantity ignored"));
				continue;
			}

			plotQuantList.add(quant);

			if (quant.get().equals(Quantity.VELOCITY)) {
				velPlotDir = parseVelocitySign(rec, veloIdx);
			}
		}

		// The list is replaced as a whole, even when it is empty because every entry was skipped.
		plot3d = getContainer().getPlot3d();
		plot3d.setQuantities(plotQuantList);
		plot3d.setVelocitySign(velPlotDir);

		flagObjectAdded(plot3d);

		return true;
	}
}
