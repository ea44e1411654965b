/*
 * Gathers the output quantities of BNDF records and merges them into the container's boundary
 * output once all records are processed. Each process call adds one quantity to a shared set. It
 * may also copy settings from a PROP record, found through PropParser or its default, onto the
 * boundary output. done then adds any quantities that were already on the boundary output to this
 * set, stores the combined set and flags the boundary output as added.
 */
package eltabex.io.fds.v6.parsers;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.output.Boundaries;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;

public class BoundaryParser extends AFDS6Parser {
	/**
	 * LinkedHashSet keeps first-seen order and drops repeated quantities across records.
	 */
	private final Set<IQuantity> d_measurements = new LinkedHashSet<IQuantity>();
	private final PropParser d_propParser;

	public BoundaryParser(FDS6ParsingInfo info, PropParser propParser) {
		super(info);
		d_propParser = propParser;
	}

	@Override
	public void getRecordTypes(Set<String> recordTypes) {
		recordTypes.add("BNDF");
	}

	@Override
	public void getUnsupportedFields(String type, Map<String, String> unsFields) {
		unsFields.put("CELL_CENTERED", "UNSUPPORTED");
		unsFields.put("STATISTICS", "UNSUPPORTED");
	}

	@Override
	public void done() throws FDSRecordFormatException {
		// If no record yielded a quantity, the boundary output is neither changed nor flagged.
		if (d_measurements.isEmpty()) {
			return;
		}

		Boundaries boundaries = getContainer().getBoundaryOutput();
		d_measurements.addAll(boundaries.getQuantities());
		boundaries.setQuantities(d_measurements);

		flagObjectAdded(boundaries);
	}

	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		// With throwExc false, a parse error becomes a warning and null, so the record goes to the
		// unprocessed records instead of aborting the parse.
		IQuantity qty = parseQuantity(rec, "QUANTITY", "PART_ID", "SPEC_ID", null, null, null, 16, Intl.intl("BNDF record ignored"), true, false);

		if (qty == null) {
			return false;
		}

		//Add quantity
		d_measurements.add(qty);

		//Save props
		FDSParseRecord propsRec = null;

		String propID = (String) rec.get("PROP_ID");

		if (propID != null) {
			//Get props
			propsRec = d_propParser.getProp(propID);

			if (propsRec == null) {
				addWarning(rec, String.format(Intl.intl("Could not find PROP record: %s"), propID), Intl.intl("Ignoring properties."));
			}
		}

		// The default prop is used when PROP_ID is absent or unresolved, so the lookups below
		// always have a record.
		if (propsRec == null) {
			propsRec = PropParser.getDefaultProp();
		}

		//Transfer props
		if (qty.get().equals(Quantity.PRESSURE_COEFFICIENT)) {
			UnitDouble charVel = (UnitDouble) propsRec.get("CHARACTERISTIC_VELOCITY", true);
			getContainer().getBoundaryOutput().setPressCoeffCharVel(charVel);

			getResult().unparsedRecords.remove(propsRec);
		} else if (qty.get().equals(Quantity.GAUGE_HEAT_FLUX)) {
			UnitDouble gaugeTemp = (UnitDouble) propsRec.get("GAUGE_TEMPERATURE", true);
			getContainer().getBoundaryOutput().setGaugeTemperature(gaugeTemp);

			double gaugeEmiss = propsRec.getDouble("GAUGE_EMISSIVITY", true);
			getContainer().getBoundaryOutput().setGaugeEmissivty(gaugeEmiss);

			getResult().unparsedRecords.remove(propsRec);
		}

		return true;
	}
}
