/*
 * Reads each RAMP record as one point of a ramp: it requires an ID, an F value and either T or X,
 * takes an optional DEVC_ID, and passes the point to addRampValue on the shared parsing info under
 * the ramp ID. Any record missing a required field throws instead of being skipped.
 */
package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

//=======================================================================================================================
/**
 * Parser for RAMP records.
 */
public class RampParser extends AFDS6Parser {
    //-------------------------------------------------------------------------------------------------------------------
    public RampParser(final FDS6ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(final Set<String> recordTypesOut) {
        recordTypesOut.add("RAMP");
    }

    @Override
    public void getUnsupportedFields(final String recordType, final Map<String, String> fieldsOut) {
        // Records that use these fields are reported as using unsupported fields.
        fieldsOut.put("CTRL_ID", "UNSUPPORTED");
        fieldsOut.put("NUMBER_INTERPOLATION_POINTS", "UNSUPPORTED");
    }

    @Override
    public boolean process(final FDSParseRecord rec) throws FDSRecordFormatException {
        String id = rec.getString("ID");

        // A missing ID throws, because the point could not be attached to any ramp.
        if (id == null) {
            throw new FDSRecordFormatException(rec, Intl.intl("Ramp does not have ID."));
        }
        Double f = rec.getDouble("F");
        if (f == null) {
            throw new FDSRecordFormatException(rec, Intl.intl("Ramp does not have an F."));
        }

        Double t = rec.getDouble("T");
        Double x = rec.getDouble("X");

        // The point needs an abscissa, so at least one of T and X must be present.
        if (t == null && x == null) {
            throw new FDSRecordFormatException(rec, Intl.intl("Ramp does not have a T or X."));
        }

        // X is used only when T is absent; when both are given, X is ignored. For example, X=2.5
        // with F=0.4 and no T gives the point (2.5, 0.4).
        if (t == null) {
            t = x;
        }

        final String devcId = rec.getString("DEVC_ID");

        // DEVC_ID may be null and is passed on unchanged along with the point.
        getParsingInfo().addRampValue(rec, id, t, f, devcId);

        return true;
    }
}
