/*
 * Registers for RAMP records without reading any of their fields; each RAMP record routed here
 * calls finishRamps on the shared parsing info, passing the pin connection parser, and then
 * reports the record as handled. finishRamps therefore runs once for every RAMP record this parser
 * receives.
 */
package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

//=======================================================================================================================
/**
 * Completes the ramps collected from RAMP records.
 */
public class RampFinisher extends AFDS6Parser {
    /**
     * Passed unchanged to finishRamps on each call.
     */
    private final PinConnParser d_pinConns;

    //-------------------------------------------------------------------------------------------------------------------
    public RampFinisher(final FDS6ParsingInfo parsingInfo, final PinConnParser pinConns) {
        super(parsingInfo);

        d_pinConns = pinConns;
    }

    @Override
    public void getRecordTypes(final Set<String> recordTypesOut) {
        recordTypesOut.add("RAMP");
    }

    @Override
    public void getUnsupportedFields(final String recordType, final Map<String, String> fieldsOut) {
        // do nothing.
        // The RAMP parser handles unsupported fields.
    }

    @Override
    protected boolean process(final FDSParseRecord rec) throws FDSRecordFormatException {
        // The record itself is not read; only the fact that a RAMP record arrived matters here.
        getParsingInfo().finishRamps(d_pinConns);
        return true;
    }
}
