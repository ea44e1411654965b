/*
 * Reads one record per call to read: a TIME record sets the end time and the initial time step,
 * and any other type is read as MISC, key by key. Known MISC keys go into Serialized fields, with
 * units from FdsSISystem; all other keys go into d_miscExtras unchanged. Nothing is deferred, so
 * done does nothing.
 */
package eltabex.legacy_2006_2.io;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.Serialized;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;

import thunderheadeng.units.UnitDouble;

/**
 * Reads the MISC and TIME records of an FDS 4 file into the model's simulation parameters; MISC
 * fields the model has no field for are kept as read.
 */
class ParamsProcessor extends ATypeProcessor
{
	ParamsProcessor(FDSParsingInfo info, String type)
	{
		super(info, type);
	}

	@Override
	protected boolean read(FDSInputRecord rec) throws FDSRecordFormatException
	{
		Serialized s = getContainer().ser;
		UnitSystem si = FdsSISystem.getInstance();
		if (d_type.equals(FDSInputRecord.TIME)) {
			// The current values are the defaults, so a missing TWFIN or DT leaves the stored
			// value as it was; ranges come from PyroMod.TimeRecord.
			s.d_simulationEndTime = time(rec, FDSInputRecord.TWFIN, s.d_simulationEndTime, PyroMod.TimeRecord.getValueRange("TWFIN"));
			s.d_initialTimeStep = time(rec, FDSInputRecord.DT, s.d_initialTimeStep, PyroMod.TimeRecord.getValueRange("DT"));
			for (String key : rec.getKeys()) {
				// Each key other than TWFIN and DT adds a warning and is otherwise dropped.
				if (!key.equals(FDSInputRecord.TWFIN) && !key.equals(FDSInputRecord.DT))
					addWarning(rec, key + " is not read by this version.", "Ignoring the field.");
			}
			return true;
		}
		for (String key : rec.getKeys()) {
			Object v = rec.getValue(key);
			switch (key) {
			case FDSInputRecord.DNS:
				// DNS true selects SIMTYPE_DNS; false or absent selects SIMTYPE_LES.
				s.d_simulationType = rec.extractBoolean(key, false) ? FDSInputRecord.SIMTYPE_DNS : FDSInputRecord.SIMTYPE_LES;
				break;
			case FDSInputRecord.REACTION:
				s.d_reaction = (String) v;
				break;
			case FDSInputRecord.TEMP_AMBIENT:
				// Read in the FDS temperature unit, with no default and no range.
				s.d_ambientTemp = rec.extractDouble(key, si.getTempUnit(), null, null);
				break;
			case FDSInputRecord.TEMP_OUTSIDE:
				s.d_outsideTemp = rec.extractDouble(key, si.getTempUnit(), null, null);
				break;
			case FDSInputRecord.INIT_VEL_X:
			case FDSInputRecord.INIT_VEL_Y:
			case FDSInputRecord.INIT_VEL_Z:
				// Any one of the three velocity keys rebuilds the whole vector from all three,
				// with 0 for each missing one. A record holding several of them therefore sets the
				// same value more than once.
				s.d_initVel = new UnitPoint3D(rec.extractDouble(FDSInputRecord.INIT_VEL_X, 0, null),
					rec.extractDouble(FDSInputRecord.INIT_VEL_Y, 0, null), rec.extractDouble(FDSInputRecord.INIT_VEL_Z, 0, null),
					si.getVelocityUnit());
				break;
			case FDSInputRecord.NUM_FRAMES:
				s.d_numFrames = rec.extractInt(key, s.d_numFrames, null);
				break;
			case FDSInputRecord.NPPS:
				s.d_partNpps = new UnitDouble(rec.extractInt(key, 0, null), si.getTimeUnit());
				break;
			case FDSInputRecord.MAXIMUM_DROPLETS:
				s.d_partMaxDrop = rec.extractInt(key, s.d_partMaxDrop, null);
				break;
			case FDSInputRecord.DTCORE:
				// These time fields default to null when absent, and their ranges come from
				// PyroMod.MiscRecord.
				s.d_dtcore = time(rec, key, null, PyroMod.MiscRecord.getValueRange(key));
				break;
			case FDSInputRecord.DTSAM_PART:
				s.d_partDtsam = time(rec, key, null, PyroMod.MiscRecord.getValueRange(key));
				break;
			case FDSInputRecord.DTPAR:
				s.d_partDtpar = time(rec, key, null, PyroMod.MiscRecord.getValueRange(key));
				break;
			case FDSInputRecord.DTSPAR:
				s.d_sprkDtspar = time(rec, key, null, PyroMod.MiscRecord.getValueRange(key));
				break;
			case FDSInputRecord.PINF:
				// The range must be a UnitDoubleValueRange or null, or the cast fails.
				s.d_ambientPressure = rec.extractDouble(key, si.getAmbientPressureUnit(), null,
					(UnitDoubleValueRange) PyroMod.MiscRecord.getValueRange(key));
				break;
			case FDSInputRecord.SC:
				// SC, PR and CSMAG fall back to their current values.
				s.d_schmidt = rec.extractDouble(key, s.d_schmidt, null);
				break;
			case FDSInputRecord.PR:
				s.d_prandtl = rec.extractDouble(key, s.d_prandtl, null);
				break;
			case FDSInputRecord.CSMAG:
				s.d_smag = rec.extractDouble(key, s.d_smag, null);
				break;
			default:
				// Unknown keys are kept as read, and a repeated key replaces the earlier value.
				s.d_miscExtras.put(key, v);
			}
		}
		return true;
	}

	/**
	 * Reads a time in the FDS time unit; range must be null or a UnitDoubleValueRange.
	 */
	private static UnitDouble time(FDSInputRecord rec, String key, UnitDouble def, Object range) throws FDSRecordFormatException
	{
		return rec.extractDouble(key, FdsSISystem.getInstance().getTimeUnit(), def, (UnitDoubleValueRange) range);
	}

	@Override
	public void done()
	{
	}
}
