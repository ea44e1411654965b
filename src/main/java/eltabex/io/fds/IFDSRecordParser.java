package eltabex.io.fds;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Turns the records of some types into model objects.
 */
public interface IFDSRecordParser
{
   /** Adds the record types this parser takes. */
   void getRecordTypes(Set<String> recordTypes);

   /**
    * Puts the fields of a record type that this parser can't use, each mapped to "UNSUPPORTED" or
    * to the FDS version that dropped it.
    */
   void getUnsupportedFields(String recType, Map<String, String> unsupFields);

   /** Reads the records; those it doesn't take go to unprocRecords. */
   void process(Collection<FDSParseRecord> records, Collection<FDSParseRecord> unprocRecords) throws FDSRecordFormatException;

   /** Runs after every parser has processed its records. */
   void postProcess() throws FDSRecordFormatException;
}
