package eltabex.legacy_2012_1.io.fds;

import java.util.Collection;
import java.util.Set;

import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseRecord;

/**
 * Reads the FDS records of some types into a 2012.1 model.
 */
public interface IFDSRecordParser
{
	/** Adds the record types this parser reads. */
	void getRecordTypes(Set<String> types);

	/** Adds the fields of records of the given type that this parser ignores, to warn about. */
	void getUnsupportedFields(String type, Set<String> fields);

	/** Reads the records, adding to {@code extras} those it could not. */
	void process(Collection<FDSParseRecord> records, Collection<FDSParseRecord> extras) throws FDSParseException;

	/** Finishes once every parser has read its records. */
	void postProcess() throws FDSParseException;
}
