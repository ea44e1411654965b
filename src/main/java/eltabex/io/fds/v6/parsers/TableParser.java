/*
 * Reads TABL records and hands each record's TABLE_DATA list to the parsing info as a row under
 * the record's ID, warning on or rejecting records that lack an ID, have no values or contain
 * nulls.
 */
package eltabex.io.fds.v6.parsers;

import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.util.Lists;

public class TableParser extends AFDS6Parser {

    public TableParser(FDS6ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> recordTypes) {
        recordTypes.add("TABL");
    }

    @Override
    public void getUnsupportedFields(String recordType, Map<String, String> fields) {
        // no fields explicitly ignored at the moment
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        // Without an ID the method returns false, which, as the warning says, leaves the record
        // for the additional records section.
        String id = (String) rec.get("ID");
        if (id == null) {
            addWarning(rec, Intl.intl("Table entry has no ID."), Intl.intl("Adding table entry to additional records section."));
            return false;
        }
        @SuppressWarnings("unchecked")
        List<Object> vals = rec.getList("TABLE_DATA", false);
        // A missing or empty list is only a warning, but a single null entry throws and fails the
        // record.
        if (vals == null || vals.isEmpty()) {
            addWarning(rec, Intl.intl("Table entry has no values."), Intl.intl("Ignoring table entry."));
            return true;
        } else if (Lists.containsNull(vals)) {
            throw new FDSRecordFormatException(rec, Intl.intl("Null values are not allowed in table entries."));
        }

        this.getParsingInfo().addTableRow(id, vals);

        return true;
    }
}
