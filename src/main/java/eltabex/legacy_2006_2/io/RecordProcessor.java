/*
 * read dispatches on d_type. HEAD, PL3D, PIPE and RADI copy every field into one shared record in
 * Serialized, so a later record of the same type overwrites earlier values key by key. The list
 * types copy the fields into a new record and add it through a task that runs at once. Any other
 * type returns false.
 */
package eltabex.legacy_2006_2.io;

import eltabex.Intl;
import eltabex.legacy_2006_2.Serialized;
import eltabex.legacy_2006_2.domain.AFDS4Record;
import eltabex.legacy_2006_2.domain.BNDFRecord;
import eltabex.legacy_2006_2.domain.HeatDetector;
import eltabex.legacy_2006_2.domain.PartRecord;
import eltabex.legacy_2006_2.domain.RadiRecord;
import eltabex.legacy_2006_2.domain.ReacRecord;
import eltabex.legacy_2006_2.domain.SlcfRecord;
import eltabex.legacy_2006_2.domain.SmodRecord;
import eltabex.legacy_2006_2.domain.SprkRecord;
import eltabex.legacy_2006_2.domain.ThcpRecord;

/**
 * Reads the FDS 4 records of one plain type, keeping their fields as read: the lists (THCP, SLCF,
 * SMOD, HEAT, PART, REAC, SPRK, BNDF) get a record each, the one-of-a-kind records (HEAD, PL3D,
 * PIPE, RADI) take the fields of every record of the type.
 */
class RecordProcessor extends ATypeProcessor
{
	RecordProcessor(FDSParsingInfo info, String type)
	{
		super(info, type);
	}

	@Override
	protected boolean read(FDSInputRecord rec) throws FDSRecordFormatException
	{
		Serialized s = getContainer().ser;
		switch (d_type) {
		case "HEAD":
			return copy(rec, s.d_headRecord);
		case "PL3D":
			return copy(rec, s.d_pl3dRecord);
		case "PIPE":
			return copy(rec, s.d_pipeRecord);
		case "RADI":
			// The RADI record is created on first use; the HEAD, PL3D and PIPE records are used as
			// Serialized already holds them.
			if (s.d_radiRecord == null)
				s.d_radiRecord = new RadiRecord();
			return copy(rec, s.d_radiRecord);
		case "THCP":
			return run(s.d_thcpList.taskAdd(copied(rec, new ThcpRecord())));
		case "SLCF":
			return run(s.d_slcfList.taskAdd(copied(rec, new SlcfRecord())));
		case "SMOD":
			return run(s.d_smodList.taskAdd(copied(rec, new SmodRecord())));
		case "HEAT":
			return run(s.d_heatDetectors.taskAdd(copied(rec, new HeatDetector())));
		case "PART":
			// A PART record without a String ID throws before anything is added.
			if (!(rec.getValue("ID") instanceof String))
				throw new FDSRecordFormatException(rec, Intl.intl("A PART record needs an ID."));
			return run(s.d_partList.taskAdd(copied(rec, new PartRecord())));
		case "REAC":
			return run(s.d_reactions.taskAdd(copied(rec, new ReacRecord())));
		case "SPRK":
			if (!(rec.getValue("LABEL") instanceof String))
				rec.setValue("LABEL", "Sprinkler" + (s.d_sprkList.size() + 1));
			return run(s.d_sprkList.taskAddAll(java.util.List.of(copied(rec, new SprkRecord()))));
		case "BNDF":
			if (!(rec.getValue("QUANTITY") instanceof String))
				throw new FDSRecordFormatException(rec, Intl.intl("A BNDF record needs a QUANTITY."));
			// The record is built with its QUANTITY, and then every field, QUANTITY included, is
			// copied in.
			return run(s.d_bndfList.taskAdd(copied(rec, new BNDFRecord((String) rec.getValue("QUANTITY")))));
		default:
			return false;
		}
	}

	/**
	 * Runs the task at once and always reports the record as read.
	 */
	private static boolean run(thunderheadeng.util.Task task)
	{
		task.run();
		return true;
	}

	private boolean copy(FDSInputRecord rec, AFDS4Record target)
	{
		for (String key : rec.getKeys())
			target.setValue(key, rec.getValue(key));
		// The target's class is flagged as changed on each copy.
		flagPyroTypeAffected(target.getClass());
		return true;
	}

	private <R extends AFDS4Record> R copied(FDSInputRecord rec, R target)
	{
		copy(rec, target);
		return target;
	}

	@Override
	public void done()
	{
	}
}
