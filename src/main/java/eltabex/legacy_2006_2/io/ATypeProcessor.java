package eltabex.legacy_2006_2.io;

/**
 * Base of the readers of one FDS 4 record type: records of other types are not theirs, and a
 * record that cannot be read is handled by {@link #failed}.
 */
abstract class ATypeProcessor extends AFDSRecordProcessor
{
	protected final String d_type;

	ATypeProcessor(FDSParsingInfo info, String type)
	{
		super(info);
		d_type = type;
	}

	@Override
	public String getFDSTypeParsed()
	{
		return d_type;
	}

	@Override
	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException
	{
		// Other types are refused without error so each reader can be offered every record.
		if (!d_type.equals(rec.getType()))
			return false;
		try {
			return read(rec);
		} catch (FDSRecordFormatException | RuntimeException e) {
			return failed(rec, e instanceof FDSRecordFormatException ? (FDSRecordFormatException) e
				: new FDSRecordFormatException(rec, String.valueOf(e.getMessage())));
		}
	}

	/** @return whether the record, of this type, was taken into the model */
	protected abstract boolean read(FDSInputRecord rec) throws FDSRecordFormatException;
}
