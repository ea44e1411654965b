/*
 * Turns FDS input text into model data: FDSGrammar splits a file or buffer into records, which
 * then go to record parsers that a subclass supplies along with the parsing info, record specs and
 * finish record type. Calls run from parseFile through getBufferFromFile to parseBuffer, which
 * creates the parsing info and tokenizes the text, then to parseRecords, which pauses container
 * updates, runs parse and restores updates. parse bins records by type, warns about unknown types
 * and unsupported fields, and runs every parser's process and then its postProcess. Records that
 * nothing handled are rendered into the container's unprocessed-records text.
 */
package eltabex.legacy_2012_1.io.fds;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.io.fds.FDSGrammar;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.legacy_2012_1.PyroMod;

import thunderheadeng.util.IdentityHashSet;

public abstract class FDSParser{

    /**
     * Charset name used by getBufferFromFile to decode input files.
     */
    private static final String DECODER_NAME = "UTF-8";
    private static Charset CHARSET;
    private static CharsetDecoder DECODER;

    static{
        FDSParser.CHARSET = Charset.forName(FDSParser.DECODER_NAME);
        FDSParser.DECODER = FDSParser.CHARSET.newDecoder();
    }

    protected abstract FDSParsingInfo createParsingInfo(String filepath, PyroMod modelRef,
                                                        PyroMod charModelReference);

    protected abstract List<? extends IFDSRecordParser> createParsers(FDSParsingInfo info);

    protected abstract Map<String, FDSRecordSpec> getRecordSpecs();

    protected abstract String getFinishRecType();

    public FDSParseResult parseFile(String filepath, PyroMod mod) throws IOException, FDSParseException{
        // The single-model overloads pass the same model for both references.
        return this.parseFile(filepath, mod, mod);
    }

    public FDSParseResult parseFile(String filepath, PyroMod modelref, PyroMod charmodelref) throws IOException,
            FDSParseException{

        CharSequence buffer = FDSParser.getBufferFromFile(filepath);

        return this.parseBuffer(filepath, buffer, modelref, charmodelref);
    }

    public FDSParseResult parseBuffer(CharSequence buffer, PyroMod refModel) throws IOException, FDSParseException{
        return this.parseBuffer(buffer, refModel, refModel);
    }

    public FDSParseResult parseBuffer(CharSequence buffer, PyroMod refModel, PyroMod charRefModel) throws IOException,
            FDSParseException{
        // A null filepath marks input that did not come from a file; it is passed on to
        // createParsingInfo and FDSGrammar.parse.
        return this.parseBuffer(null, buffer, refModel, charRefModel);
    }

    public FDSParseResult parseRecords(List<FDSParseRecord> records, PyroMod modelRef) throws IOException,
            FDSParseException{
        return this.parseRecords(records, modelRef, modelRef);
    }

    public FDSParseResult parseRecords(List<FDSParseRecord> records, PyroMod modelRef, PyroMod charModelRef)
            throws IOException, FDSParseException{

        // The records are taken as already tokenized, so FDSGrammar is bypassed and only the
        // record-to-model step runs.
        FDSParsingInfo info = this.createParsingInfo(null, modelRef, charModelRef);
        this.parseRecords(records, (String)null, info);

        return info.getParseResult();
    }

    protected FDSParseResult parseBuffer(String filepath, CharSequence buffer, PyroMod modelRef,
                                         PyroMod charModelRef) throws IOException, FDSParseException{

        return this.parseBuffer(filepath, buffer, this.createParsingInfo(filepath, modelRef, charModelRef));
    }

    protected FDSParseResult parseBuffer(String filepath, CharSequence buffer, FDSParsingInfo info) throws IOException,
            FDSParseException{

        // Grammar warnings go into the parse result's warningReport; the record specs and finish
        // record type come from the subclass.
        List<FDSParseRecord> records = FDSGrammar
                .parse(buffer, filepath, info.getParseResult().warningReport, this.getRecordSpecs(), this
                        .getFinishRecType());

        this.parseRecords(records, null, info);

        return info.getParseResult();
    }

    protected static CharSequence getBufferFromFile(String filepath) throws IOException, CharacterCodingException{

        // Each line is read without its terminator and followed by the platform line separator, so
        // \n and \r\n files come out alike and a last line without a newline gains one; an empty
        // file gives an empty buffer.
        try(BufferedReader heatReader = new BufferedReader(new InputStreamReader(new FileInputStream(filepath),
                FDSParser.DECODER_NAME))){

            StringBuilder contents = new StringBuilder();
            String line;

            while ((line = heatReader.readLine()) != null){

                contents.append(line);
                contents.append(System.getProperty("line.separator"));
            }

            return contents;
        }
    }

    protected void parseRecords(List<FDSParseRecord> records, String filepath, FDSParsingInfo info) throws IOException,
            FDSParseException{

        // Updates stay paused for the whole parse and are resumed in the finally block even when
        // parsing throws; the filename and model change events are fired after that.
        info.getContainer().pauseUpdates(false);

        try {
        List<FDSParseRecord> extraRecords = new ArrayList<>();

        // Parse records and handle failures by saving off failed records.

        this.parse(info, records, extraRecords);

        // Records that nothing could handle are rendered back to text on top of the container's
        // existing unprocessed records, and the combined text replaces the stored value.
        if (!extraRecords.isEmpty()){
            String additional = info.getContainer().getUnprocessedRecords();

            FDSStringRenderer renderer = new FDSStringRenderer(additional, new FDSRenderProps());

            for (FDSParseRecord record : extraRecords){
                renderer.render(FDSRenderRecord.fromParseRecord(record), null);
            }

            info.getContainer().setUnprocessedRecords(renderer.toString());
        }
        } finally {
        info.getContainer().resumeUpdates();
        info.getContainer().getEvents().changed(info.getContainer(), PyroMod.EVT_FILENAME_CHANGED,
                PyroMod.EVT_MODEL_CHANGED);
        }
    }

    private void parse(FDSParsingInfo info, List<FDSParseRecord> inputRecords, List<FDSParseRecord> failedRecords)
            throws FDSParseException{

        List<? extends IFDSRecordParser> parsers = this.createParsers(info);

        // An identity map gives each parser instance its own bin, whatever the parsers' equals
        // does.
        Map<IFDSRecordParser, List<FDSParseRecord>> parserMap = new IdentityHashMap<>();

        for (IFDSRecordParser parser : parsers){
            parserMap.put(parser, new ArrayList<FDSParseRecord>());
        }

        // For each record type these maps hold the parsers claiming it, in createParsers order,
        // and the union of their unsupported field names in the order reported.
        Map<String, List<IFDSRecordParser>> parserTypeMap = new HashMap<>();
        Map<String, Set<String>> unsupportedFieldMap = new HashMap<>();

        for (IFDSRecordParser parser : parsers){

            Set<String> recTypes = new HashSet<>();
            parser.getRecordTypes(recTypes);

            for (String rectype : recTypes){

                List<IFDSRecordParser> parserList = parserTypeMap.get(rectype);

                if (parserList == null){
                    parserList = new ArrayList<>();
                    parserTypeMap.put(rectype, parserList);
                }

                // Enforce that the parsers for each record type occur in the order given.
                parserList.add(parser);

                Set<String> fieldNames = unsupportedFieldMap.get(rectype);

                if (fieldNames == null){
                    fieldNames = new LinkedHashSet<>();
                    unsupportedFieldMap.put(rectype, fieldNames);
                }

                parser.getUnsupportedFields(rectype, fieldNames);
            }
        }

        // Bin records by parsers: each record goes into bin for each parser supporting that record.
        for (FDSParseRecord record : inputRecords){

            // A record whose type no parser claims gets a warning and is kept as failed, so its
            // text survives in the unprocessed records.
            List<IFDSRecordParser> parserList = parserTypeMap.get(record.getType());

            if (parserList == null){

                info.addWarning(record, String.format(Intl.intl("%s records are not yet supported."),
                        record.getType()), Intl.intl("Adding to additional records section."));

                failedRecords.add(record);
                continue;
            }

            // Check for warnings.
            Set<String> propNames = new LinkedHashSet<>(unsupportedFieldMap.get(record.getType()));
            // The per-type set is copied first so that retainAll leaves it intact for later
            // records; with unsupported {A, B, C} and a record holding B, C and D, the warning
            // lists "B, C".
            propNames.retainAll(record.getProperties().keySet());

            if (!propNames.isEmpty()){

                String fieldStr = "";

                for (String name : propNames){

                    if (fieldStr.length() > 0){
                        fieldStr += ", ";
                    }

                    fieldStr += name;
                }

                info.addWarning(record, String.format(Intl.intl("These fields are not yet supported: %s"), fieldStr),
                        Intl.intl("Ignoring unsupported fields."));
            }

            // A record is binned for every parser claiming its type, and input order is kept
            // within each bin.
            for (IFDSRecordParser parser : parserList){

                List<FDSParseRecord> binned = parserMap.get(parser);
                binned.add(record);
            }
        }

        // Process (bulk) records, collecting the records the parsers could not handle.
        IdentityHashSet<FDSParseRecord> extras = new IdentityHashSet<>();

        // The identity set holds a rejected record once even if several parsers reject it; every
        // process call finishes before any postProcess runs.
        for (IFDSRecordParser parser : parsers){
            parser.process(parserMap.get(parser), extras);
        }

        for (IFDSRecordParser parser : parsers){
            parser.postProcess();
        }

        // The failed records thus combine unsupported-type records, added during binning, with
        // those the parsers rejected.
        failedRecords.addAll(extras);
    }
}
