/*
 * Turns one ISOF input record into an IsofRecord. The unit comes from the QUANTITY value, each
 * VALUE(...) key becomes a number in that unit, and an optional DTSAM value becomes the sampling
 * time. The result is added to the container's ISOF list. Any failure is rethrown as an
 * FDSRecordFormatException, keeping the specific message when one was built.
 */
package eltabex.legacy_2006_2.io;

import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.domain.IsofRecord;

import thunderheadeng.units.UnitDouble;

/**
 * Process ISOF records	 
 */
public class IsofProcessor extends AFDSRecordProcessor {

	public IsofProcessor(FDSParsingInfo info) {
		super(info);
	}

	public void done() {}

	public String getFDSTypeParsed() {
		return "ISOF";
	}

	public boolean process(FDSInputRecord record) throws FDSRecordFormatException {

		boolean shouldLogError = false;
		FDSRecordFormatException pyroException = null;
		
		try {
			// A null type counts as a malformed record rather than a different type, so it ends in
			// the generic format exception instead of returning false.
			if (record.getType() == null)
				throw new Exception();
			if (!"ISOF".equals(record.getType()))
				return false;

			// If QUANTITY is missing, qty is null and the equals call below throws
			// NullPointerException, which is reported as a generic format error.
			String qty = (String)record.getValue("QUANTITY");

			UnitDouble valueDt = null;
			Vector values = new Vector();

			Unit valUnit = null;

			if (qty.equals("TEMPERATURE")) {
				valUnit = FdsSISystem.getInstance().getTempUnit();
			}
			else if (qty.equals("HRRPUV")) {
				valUnit = FdsSISystem.getInstance().getHRRPUVUnit();
			}
			else if(qty.equals("DENSITY")) {
				valUnit = FdsSISystem.getInstance().getDensityUnit();
			}
			else if(qty.equals("MIXTURE_FRACTION")) {
				valUnit = FdsSISystem.getInstance().getMixFracUnit();
			}
			else {
				throw new FDSRecordFormatException(record, 
						"Only the following gas phase quantities are allowed for ISOF records in FDS:\nDENSITY\nTEMPERATURE\nHRRPUV\nMIXTURE_FRACTION");
			}


			Vector valIds = new Vector();
			String[] keys = record.getKeys();
			for (int i = 0, n= keys.length; i < n; i++) {
				if (keys[i].startsWith("VALUE(")) {
					valIds.add(keys[i]);
				}
				if (keys[i].equals("DTSAM")) {
					double d = ((Double)record.getValue(keys[i])).doubleValue();
					Unit timeUnit = FdsSISystem.getInstance().getTimeUnit();
					valueDt = new UnitDouble(d, timeUnit);
				}
			}
			String troubleValue = null;
			// A record with no VALUE(...) keys is rejected, because an isosurface needs at least
			// one value.
			if (valIds.size() == 0) throw new Exception();
			for (int i = 0; i < valIds.size(); i++) {
				troubleValue = valIds.elementAt(i).toString();
				Double vd = (Double)record.getValue(troubleValue);
				values.add(new UnitDouble(vd.doubleValue(), valUnit));
			}
			IsofRecord isof = new IsofRecord(values, qty, valueDt);

			// taskAdd only builds the task, so run() is needed to actually add the record.
			getContainer().getIsofList().taskAdd(isof).run();
			flagPyroTypeAffected(IsofRecord.class);

		} catch (NullPointerException e) {
			shouldLogError = true;
		} catch (ClassCastException e) {
			shouldLogError = true;
		} catch (ArrayIndexOutOfBoundsException e) {
			shouldLogError = true;
		} catch (FDSRecordFormatException e) {
			shouldLogError = true;
			pyroException = e;
		} catch (Exception e) {
			shouldLogError = true;
		}
		
		if (shouldLogError) {
			// Messages built in the try block are kept, while every other caught exception becomes
			// a generic format error for this record.
			if (pyroException != null) throw pyroException;
			else throw new FDSRecordFormatException(record);
		}

		return true;
	}
}
