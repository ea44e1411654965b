package eltabex.legacy_2006_2.io;

/** Reads the FDS 4 records of one type into a 2006.2 model. */
public interface FDSRecordProcessor
{
	/** @return the record type read */
	String getFDSTypeParsed();

	/** @return whether the record was taken into the model (false for records of other types) */
	boolean process(FDSInputRecord record) throws FDSRecordFormatException;

	/** Finishes, once every record has been offered. */
	void done() throws FDSRecordFormatException;
}
