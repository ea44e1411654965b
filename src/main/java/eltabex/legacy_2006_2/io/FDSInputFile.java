/*
 * Reads FDS input text into a PyroMod model and writes the model back out as FDS input, with
 * companion files beside it. Reading goes parseFile → getBufferFromFile → parseRecords. There,
 * parse strips comments and splits the text into &.../ records, and one processor per needed
 * record type, queued so that dependencies run first, consumes them. Whatever no processor claims
 * is appended as text to the model's unprocessed-records store. Writing goes writeFile →
 * renderPyroRecords → renderRecord → renderValue, grouping renderable objects by record type and
 * emitting them after a header and the stored unprocessed text. Number output depends on one
 * static DecimalFormat and one static easy-read flag, shared by every instance and by the static
 * render methods.
 */
package eltabex.legacy_2006_2.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

import eltabex.io.IOUtil;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.TextureDB;
import eltabex.legacy_2006_2.domain.AlignedBlock;
import eltabex.legacy_2006_2.domain.AlignedHole;
import eltabex.legacy_2006_2.domain.BNDFRecord;
import eltabex.legacy_2006_2.domain.FDSComposite;
import eltabex.legacy_2006_2.domain.FDSConvexPoly;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.Floor;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.domain.HeadRecord;
import eltabex.legacy_2006_2.domain.HeatDetector;
import eltabex.legacy_2006_2.domain.Hole;
import eltabex.legacy_2006_2.domain.IFDSRenderable;
import eltabex.legacy_2006_2.domain.IPyroManager;
import eltabex.legacy_2006_2.domain.IsofRecord;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.MaterialList;
import eltabex.legacy_2006_2.domain.PL3DRecord;
import eltabex.legacy_2006_2.domain.PipeRecord;
import eltabex.legacy_2006_2.domain.RadiRecord;
import eltabex.legacy_2006_2.domain.Slab;
import eltabex.legacy_2006_2.domain.SlcfRecord;
import eltabex.legacy_2006_2.domain.SmodRecord;
import eltabex.legacy_2006_2.domain.SprkList;
import eltabex.legacy_2006_2.domain.SprkRecord;
import eltabex.legacy_2006_2.domain.Texture;
import eltabex.legacy_2006_2.domain.TextureInfo;
import eltabex.legacy_2006_2.domain.ThcpRecord;
import eltabex.legacy_2006_2.domain.Vent;
import eltabex.legacy_2006_2.domain.Wall;
import eltabex.legacy_2006_2.events.PyroModDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.FilteredCollection;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

import thunderheadeng.io.CopyFile;

public class FDSInputFile {

    private static Charset CHARSET = Charset.forName("ISO-8859-15");
    private static CharsetDecoder DECODER = CHARSET.newDecoder();
    
    private static final String REC_END_CHAR = "/";
    private static final String REC_START_CHAR = "&";

    /**
     * Shared by every call to renderValue, which reapplies a pattern before each Double because
     * the easy-read branch switches it between three patterns. Locale.US keeps the decimal
     * separator a '.' whatever the default locale is.
     */
    private static DecimalFormat d_doubleFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
    /**
     * Static, so the setter below switches the format for all instances and for the static render
     * methods at once. While false, every Double is written in the 0.000000E000 scientific
     * pattern.
     */
    private static boolean d_easyReadFormat = false;

    private static final String DECODER_NAME = "ISO-8859-15";

    static {
        d_doubleFormat.applyPattern("0.000000E000");
    }

    /**
     * An instance method that writes a static flag: calling it on any FDSInputFile changes the
     * output of every later renderRecord call in the process.
     */
    public void setEasyReadFormat(boolean easyRead) {
        if (d_easyReadFormat != easyRead) {
            d_easyReadFormat = easyRead;
        }
    }

    public boolean getEasyReadFormat() {
        return d_easyReadFormat;
    }

    /**
     * Returns the 25 record names that a full parse asks processors for. A new mutable set is
     * built on each call, so a caller may change it without affecting other parses. parseRecords
     * also uses it to tell known types from unknown ones when deciding which leftovers to keep.
     */
    public static Set<String> collectAllKnownFDSRecordTypes() {
        String[] types = { "BNDF", "GRID", "HEAD", "HEAT", "HOLE", "ISOF", "MISC", "RADI", "OBST", "PART", "PDIM", "PIPE",
                "PL3D", "RAMP", "REAC", "SLCF", "SPRK", "SURF", "THCP", "TIME", "TRNX", "TRNY", "TRNZ", "VENT", "SMOD" };
        return new HashSet<>(new VectorFromArray(types));
    }

    /**
     * Requests every known record type with no dependent models.
     */
    public Set<Class> parseFile(String filename, PyroMod dom) throws IOException, FDSRecordFormatException {
        return parseFile(filename, collectAllKnownFDSRecordTypes(), dom);
    }

    /**
     * Builds parsing state with an empty dependency list, runs the parse, then prints the warning
     * report to standard error whatever it contains. If the parse throws, the report is never
     * printed.
     */
    private Set<Class> parseFile(String filename, Set<String> typesToParse, PyroMod dom) throws IOException, FDSRecordFormatException {
        FDSParsingInfo info = new FDSParsingInfo(typesToParse, dom, new LinkedList<PyroMod>());
        Set<Class> types = parseFile(filename, info);
        String warnings = info.getWarningReport().prepareReport();
        System.err.println(warnings);
        return types;
    }

    /**
     * Reads the whole file into memory first, so the regular expressions in parse can match
     * records that run across line breaks.
     */
    public Set<Class> parseFile(String filename, FDSParsingInfo info) throws IOException, FDSRecordFormatException {
        CharSequence buffer = getBufferFromFile(filename);
        return parseRecords(buffer, filename, info);
    }

    /**
     * Decodes the file as UTF-8 and rebuilds it line by line, so every line ending, including the
     * one after the last line, becomes the platform line separator. parse counts lines by
     * searching for exactly that separator, so this normalisation keeps its counts right for files
     * with other line endings.
     */
    private CharSequence getBufferFromFile(String filename) throws IOException {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"))) {
            StringBuilder bld = new StringBuilder();
            String lineSeperator = System.getProperty("line.separator");
            String line = null;
            while ((line = br.readLine()) != null) {
                bld.append(line);
                bld.append(lineSeperator);
            }
            CharSequence charSequence = bld;
            return charSequence;
        }
    }

    /**
     * Parses text already in memory into dom with all known types requested; dependencies are
     * handed to the FDSParsingInfo unchanged.
     */
    public Set<Class> parseRecords(CharSequence seq, String filename, PyroMod dom, Collection<PyroMod> dependencies) throws IOException,
            FDSRecordFormatException {
        FDSParsingInfo info = new FDSParsingInfo(collectAllKnownFDSRecordTypes(), dom, dependencies);
        return parseRecords(seq, filename, info);
    }

    /**
     * Runs the full pipeline: split the text into records, feed every record to each needed
     * processor in dependency order, then store the leftovers as text. The returned set is
     * whatever the parsing state reports as affected object types.
     */
    public Set<Class> parseRecords(CharSequence seq, String filename, FDSParsingInfo info) throws IOException, FDSRecordFormatException {
        // Model updates are paused here and resumed only at the end, with an open event, so they
        // bracket every change the processors make.
        info.getContainer().pauseUpdates(false);
        FDSInputRecord[] recs = parse(seq, filename);
        // adds records to a hashset so that records that have been processed can then be removed
        HashSet<FDSInputRecord> records = new HashSet<>(recs.length);
        for (int i = 0; i < recs.length; i++) {
            records.add(recs[i]);
        }
        info.fileParsingStarted(filename);
        // Each processor sees every record, not only those of its own type. A record leaves the
        // set as soon as any processor reports it handled, so the set ends up holding only records
        // that no processor claimed.
        for (FDSRecordProcessor proc : queueNecessaryProcessors(info)) {
            process(recs, proc, records);
        }
        if (records.size() > 0) {
            Collection<FDSInputRecord> unprocessed;
            // By default every unclaimed record is kept. In the strict mode, a leftover of a known
            // type that was not requested is dropped, while unknown types and requested types that
            // still went unclaimed are kept. Example: when parsing only OBST, a leftover SURF
            // record is dropped, but a leftover OBST or an unknown XYZW record is kept.
            if (!info.markRecsAsUnprocessedOnlyIfTrulyUnprocessable()) {
                unprocessed = records;
            } else {
                unprocessed = new LinkedList<>();
                Set<String> allTypes = collectAllKnownFDSRecordTypes();

                for (FDSInputRecord rec : records) {
                    if (!allTypes.contains(rec.getType()) || info.getParsingTypes().contains(rec.getType())) {
                        unprocessed.add(rec);
                    }
                }
            }
            if (!unprocessed.isEmpty()) {
                // New leftovers are appended after any text already stored, so parsing several
                // files into one model accumulates them, each batch followed by a line separator.
                // They are re-rendered from their parsed keys by renderRecords, not copied from
                // the source text.
                String currentUnprocessedText = info.getContainer().getUnprocessedRecords();
                String lineSep = System.getProperty("line.separator");
                String unprocessedRecs = renderRecords(unprocessed);
                String newUnprocessedText = currentUnprocessedText + unprocessedRecs + lineSep;
                info.getContainer().setUnprocessedRecords(newUnprocessedText);
            }
        }
        info.fileParsingFinished();
        info.getContainer().resumeUpdates(PyroModDomainEvent.newOpenInstance());
        return info.getPyroObjectTypesAffected();
    }

    /**
     * Builds the processor queue from the requested types plus everything they depend on
     * transitively, sorted so that a type comes after the types its processor depends on, with one
     * processor per type.
     */
    private Queue<FDSRecordProcessor> queueNecessaryProcessors(FDSParsingInfo info) {
        // collect the types we want to process together with every type their processors depend on
        Set<String> neededTypes = new TreeSet<>();
        collectNeededFDSTypesForProcessingRecursive(info.getParsingTypes(), neededTypes, info);
        // order types such that all of those that a type depends on will be parsed before that type
        String[] orderedTypes = neededTypes.toArray(new String[neededTypes.size()]);
        // Sorting starts from the alphabetical order that the TreeSet gives. Example: if SLCF
        // depended on GRID, compare(SLCF, GRID) returns 1 and GRID is queued first. Two unrelated
        // types are ordered by how many types each depends on, fewest first.
        Arrays.sort(orderedTypes, new Comparator<String>() {

            @Override
            public int compare(String thisRec, String thatRec) {
                if (thisRec.equals(thatRec)) {
                    return 0;
                }
                // this depends on that so "that" must be parsed first
                if (FDSRecordProcessorFactory.type1ProcessorDependsOnType2Processor(thisRec, thatRec)) {
                    return 1;
                }
                // that depends on this so "this" must be parsed first
                if (FDSRecordProcessorFactory.type1ProcessorDependsOnType2Processor(thatRec, thisRec)) {
                    return -1;
                }
                // neither depends on the other, so the one with fewer dependencies goes first
                return Integer.compare(FDSRecordProcessorFactory.getFDSTypesDependendedOn(thisRec).size(), FDSRecordProcessorFactory
                        .getFDSTypesDependendedOn(thatRec).size());
            }
        });

        Queue<FDSRecordProcessor> queue = new LinkedList<>();
        for (int i = 0; i < orderedTypes.length; i++) {
            // A type for which the factory has no processor yields null and is left out of the
            // queue, so no pass is made for it.
            FDSRecordProcessor proc = FDSRecordProcessorFactory.getProcessor(orderedTypes[i], info);
            if (proc != null) {
                queue.add(proc);
            }
        }

        return queue;
    }

    /**
     * Adds each type and then descends into the types its processor depends on, so neededTypes
     * ends up holding the transitive closure. The TreeSet absorbs types reached along several
     * paths.
     */
    private void collectNeededFDSTypesForProcessingRecursive(Set<String> typesOfRecsToProcess, Set<String> neededTypes, FDSParsingInfo info) {
        for (String type : typesOfRecsToProcess) {
            neededTypes.add(type);
            collectNeededFDSTypesForProcessingRecursive(FDSRecordProcessorFactory.getFDSTypesDependendedOn(type), neededTypes, info);
        }
    }

    /**
     * Turns raw text into records in two passes: strip the comments, then match each &BODY/TAIL
     * record. For each record it notes the 1-based lines that its body spans in the original text,
     * for diagnostics.
     */
    private static FDSInputRecord[] parse(CharSequence fdsFileBuffer, String filename) throws FDSRecordFormatException {
        // remove all comments
        StringBuffer cleanedFileBuff = new StringBuffer();
        Vector<FDSInputRecord> recs = new Vector<FDSInputRecord>();
        // A comment runs from // or ! to the end of its line. Only the pieces between matches are
        // concatenated, so the cleaned text keeps its line breaks but loses the comment text.
        Pattern p = Pattern.compile(new String("(?://|!)[^\\r\\n]*"));
        Matcher matcher = p.matcher(fdsFileBuffer);
        int i_prevEnd = 0;
        while (matcher.find()) {
            cleanedFileBuff.append(fdsFileBuffer.subSequence(i_prevEnd, matcher.start()).toString());
            i_prevEnd = matcher.end();
        }
        cleanedFileBuff.append(fdsFileBuffer.subSequence(i_prevEnd, fdsFileBuffer.length()).toString());

        // Group 1 takes everything between & and the first /, that is, the record name with all
        // its parameters, possibly over several lines. Group 2 takes the text after the / up to
        // the next & or line end. Example: '&GRID IBAR=10 / fine mesh' gives 'GRID IBAR=10 ' and,
        // after trimming, 'fine mesh'.
        p = Pattern.compile(new String("&([^/]*)/([^&\\n]*)"));
        matcher = p.matcher(cleanedFileBuff.toString());

        // line number variables initialization
        String origText = fdsFileBuffer.toString();
        // searchStartPos and curLine carry over between records, so each search in the original
        // text starts just past the previous body and the line counts accumulate instead of
        // restarting.
        int searchStartPos = 0;
        int curLine = 0;
        int tmpLineNum;
        String newLineStr = System.getProperty("line.separator");
        while (matcher.find()) {
            String type = matcher.group(1);
            String val = matcher.group(2).trim();
            // find line numbers by locating the record text in the original buffer
            int startingPosKMP = searchStartPos;
            int originalTextStartingPos = -1;
            int originalTextEndingPos = -1;
            // The body is looked up in the original text, comments included. If a removed comment
            // sat inside the body, the body is not found verbatim and both line positions stay -1.
            if ((tmpLineNum = origText.indexOf(type, startingPosKMP)) >= 0) {
                searchStartPos = tmpLineNum + type.length();
                String subString = origText.substring(startingPosKMP, tmpLineNum);
                int startingPos = 0;
                int linesInSubString = 0;
                while ((startingPos = subString.indexOf(newLineStr, startingPos)) >= 0) {
                    linesInSubString++;
                    // find successive occurences of the new line string (std line separator)
                    startingPos += 1;
                }

                // keep track of how many lines in we are
                int linesBeforeRecord = curLine + linesInSubString;
                originalTextStartingPos = linesBeforeRecord + 1;
                linesInSubString = 0;
                startingPos = 0;
                // do the same to add the lines in the record text, since records can span multiple lines
                while ((startingPos = type.indexOf(newLineStr, startingPos)) >= 0) {
                    linesInSubString++;
                    // find successive occurences of the new line string (std line separator)
                    startingPos += 1;
                }

                // Adds the separators inside the body itself. Continuing the example, a body
                // spanning one separator leaves curLine at 3 and the ending line at 4.
                curLine = linesBeforeRecord + linesInSubString;
                originalTextEndingPos = curLine + 1;
            }

            FDSInputRecord rec = new FDSInputRecord(type, val, new FDSInputRecordDebugInfo(filename, type, originalTextStartingPos,
                    originalTextEndingPos));
            // Records whose type comes back null from FDSInputRecord are skipped, not returned.
            if (rec.getType() != null) {
                recs.add(rec);
            }
        }

        return recs.toArray(new FDSInputRecord[recs.size()]);
    }

    /**
     * Offers every record, in file order, to one processor and removes each record it accepts from
     * the shared leftover set. done() is called once per processor, after its last record, and is
     * skipped if a record throws.
     */
    private void process(FDSInputRecord[] records, FDSRecordProcessor proc, HashSet<FDSInputRecord> unprocessedRecords)
            throws FDSRecordFormatException {
        for (int i = 0; i < records.length; i++) {
            if (proc.process(records[i])) {
                unprocessedRecords.remove(records[i]);
            }
        }
        proc.done();
    }

    /**
     * Gathers the objects to write for each requested class. Objects are rasterized first and
     * their fragments fetched. For a manager whose value class extends FDSObject, the group holds
     * the fragments filtered by that class, followed by the manager's own objects. Other
     * IFDSRenderable classes contribute only the manager's objects, and a class matching neither
     * case adds no group.
     */
    @SuppressWarnings("unchecked")
    private static Collection<Collection<IFDSRenderable>> collectAllFDSRenderableObjectsByType(PyroMod dom, String filename,
            Set<Class> classes) {
        dom.getRasterizations().rasterizeObjects();
        Collection<IFDSRenderable> frags = dom.getRasterizations().getFrags(true);

        Collection<Collection<IFDSRenderable>> rv = new Vector<Collection<IFDSRenderable>>(classes.size());
        for (Class cls : classes) {
            IPyroManager manager = dom.getEltaBexManager(cls);
            // need to add the raster fragments if this type inherits from FDSObject
            if (FDSObject.class.isAssignableFrom(manager.getVClass())) {
                Collection<IFDSRenderable> fdsObjects = new FilteredCollection<>(frags, cls);
                Collection<IFDSRenderable> typeGroup = new ArrayList<>(frags.size() + manager.toCollection().size());
                typeGroup.addAll(fdsObjects);
                typeGroup.addAll(manager.toCollection());
                rv.add(typeGroup);
            } else if (IFDSRenderable.class.isAssignableFrom(cls)) {
                rv.add(manager.toCollection());
            } // end if inherits from IFDSRenderable
        } // end loop over classes

        return rv;
    }

    /**
     * Writes each texture referenced by a material into outputDir under its texture ID, using the
     * ID's extension as the ImageIO format name. Any failure is printed and the next texture is
     * tried.
     */
    public static void copyTextures(TextureDB tmgr, File outputDir, MaterialList matlList) {
        // The TreeSet removes duplicates, so a texture used by several materials is written once.
        Set<String> texNames = new TreeSet<>();
        for (Material mat : matlList) {
            TextureInfo texInfo = mat.getTextureInfo();
            if (texInfo != null) {
                texNames.add(texInfo.getTexID());
            }
        }
        for (String name : texNames) {
            assert tmgr.names().contains(name);
            // The file name and the image come from the default info's ID for that name; a name
            // without default info is skipped.
            TextureInfo info = tmgr.getDefaultInfo(name);
            if (info != null) {
                String texName = info.getTexID();
                Texture tex = tmgr.getTexture(texName);
                File texFile = new File(outputDir, texName);
                try {
                    texFile.createNewFile();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    continue;
                }
                // Takes everything after the last dot, so 'brick.jpg' gives 'jpg'; a name with no
                // dot passes the whole name as the format.
                String extension = texName.substring(texName.lastIndexOf('.') + 1);
                ImageOutputStream fos = null;
                try {
                    fos = new FileImageOutputStream(texFile);
                    ImageIO.write(tex.getImage(), extension, fos);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * For each sprinkler, copies the file named after its make plus '.spk' from eltabexPath into
     * outputDir. A missing or ambiguous match is reported on standard error and skipped, and copy
     * errors are printed without stopping the loop.
     */
    public static void copySprinklers(File eltabexPath, File outputDir, SprkList sprinklers) {
        for (SprkRecord sprinkler : sprinklers) {
            String filename = sprinkler.getMake() + ".spk";
            List<File> dbFiles = IOUtil.listFiles(eltabexPath, createFilter(eltabexPath, filename));
            // Exactly one match is required, so two files whose names differ only in case both
            // pass the filter and the sprinkler is skipped.
            if (dbFiles.size() != 1) {
                System.err.println("unable to find sprinkler db file: " + filename);
                continue;
            }
            File dbFile = dbFiles.get(0);
            File newFile = new File(outputDir, filename);
            try {
                // An existing destination is not an error; it is handed to copyFile as it is.
                if (!newFile.exists() && !newFile.createNewFile()) {
                    throw new IOException("unable to create destination file" + filename);
                }
                copyFile(dbFile, newFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts a file only if it sits directly in eltabexPath and its name equals filename ignoring
     * case, so 'Sprk.SPK' matches 'sprk.spk'.
     */
    private static FilenameFilter createFilter(final File eltabexPath, final String filename) {
        return new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return dir.equals(eltabexPath) && name.equalsIgnoreCase(filename);
            }
        };
    }

    private static void copyFile(File srFile, File dtFile) throws IOException {
        CopyFile.copy(srFile, dtFile);
    }

    /**
     * Writes every class listed in WRITE_RECS.
     */
    public static void writeFile(String filename, PyroMod dom) throws IOException {
        writeFile(filename, dom, collectAllFDSRenderableObjectsByType(dom, filename, WRITE_RECS));
    }

    /**
     * Writes the FDS input file, and beside it a .ge1 file and an .ini file, both named after the
     * CHID that HeadRecord.getProperCHID derives from filename. When the .ge1 is written, the MISC
     * render file is pointed at it only while the text is rendered, then set back.
     */
    public static void writeFile(String filename, PyroMod dom, Collection<Collection<IFDSRenderable>> objects) throws IOException {
        File file = new File(filename);
        String chid = HeadRecord.getProperCHID(filename);

        String ge1OutputFilename = chid + ".ge1";
        // For a bare file name getParentFile is null, and File then resolves the .ge1 name against
        // the working directory, the same place the input file goes.
        File ge1File = new File(file.getParentFile(), ge1OutputFilename);

        // if we are writing out a ge1 file, then cache the old render file name
        // and set the new name in the model temporarily
        boolean wroteGE1 = GE1File.writeFile(ge1File.getAbsolutePath(), dom);
        String oldRenderFile = null;
        // The old render file name is saved so the model can be restored after rendering; the swap
        // sits inside a pause/resume pair like the other model edits here.
        if (wroteGE1) {
            dom.pauseUpdates(false);
            oldRenderFile = dom.getMiscManager().getMiscRecord().getRenderFile();
            dom.getMiscManager().getMiscRecord().setRenderFile(ge1OutputFilename);
            dom.resumeUpdates();
        }

        String smokeIniFileName = chid + ".ini";
        // BLOCKLOCATION is written only when a .ge1 file exists.
        writeSmokeViewIni(new File(file.getParentFile(), smokeIniFileName), wroteGE1);

        // The header holds the file name, a generator line and the current date and time in the
        // default locale. parse ignores text outside &.../ records, so these lines read back as
        // nothing.
        PrintWriter p = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
        p.println(file.getName());
        p.println("Generated by EltaBex (c) 2002-2006");
        p.println(DateFormat.getDateTimeInstance().format(new Date()));
        p.println();
        
        // Text kept from earlier parses goes first, unchanged, so records the model could not
        // represent survive a load and save.
        String unprocessed = dom.getUnprocessedRecords();
        if (unprocessed != null && unprocessed.length() > 0) {
            p.println("-------------User Section (not generated by EltaBex)-------------");
            p.println();
            p.print(unprocessed);
            p.println();
            p.println();
        }
        p.println("--------------------EltaBex-generated Section--------------------");
        p.println();
        // renderPyroRecords also swaps the CHID temporarily, so the HEAD record carries a CHID set
        // from this file name.
        p.println(renderPyroRecords(dom, filename, objects));
        p.println();
        p.close();

        // if we have temporarily overwritten the render file name, now set it back
        if (wroteGE1) {
            dom.pauseUpdates(false);
            dom.getMiscManager().getMiscRecord().setRenderFile(oldRenderFile);
            dom.resumeUpdates();
        }

    }

    /**
     * Overwrites dest on each save. Each preference takes two lines, name then value; the block
     * location entry, for example, yields BLOCKLOCATION followed by 5.
     */
    private static void writeSmokeViewIni(File dest, boolean includeBlockLocation) throws IOException {
        PrintWriter p = new PrintWriter(new BufferedWriter(new FileWriter(dest)));
        if (includeBlockLocation) {
            writeSVINIPref(p, "BLOCKLOCATION", 5);
        }
        writeSVINIPref(p, "SHOWNORMALWHENSMOOTH", 1);
        p.close();
    }

    private static void writeSVINIPref(PrintWriter p, String name, Object value) {
        p.println(name);
        p.println(value.toString());
    }

    @SuppressWarnings("unused")
    private static void writeGE1File(String filename, PyroMod dom) throws IOException {
    }

    /**
     * Renders the WRITE_RECS objects to a string without touching any file.
     */
    public static String renderAllPyroRecords(PyroMod dom, String filename) {
        return renderPyroRecords(dom, filename, collectAllFDSRenderableObjectsByType(dom, filename, WRITE_RECS));
    }

    /**
     * Sets the HEAD CHID to filename while rendering and restores it afterwards. The dependency
     * manager arranges the groups first, and they are then merged by record type.
     */
    public static String renderPyroRecords(PyroMod dom, String filename, Collection<Collection<IFDSRenderable>> objects) {
        dom.pauseUpdates(false);
        String oldCHID = dom.getHeadManager().getHeadRecord().getCHID();
        dom.getHeadManager().getHeadRecord().setCHID(filename);
        dom.resumeUpdates();

        Collection<Collection<IFDSRenderable>> objsByType = dom.getDependencyManager().collectObjects(objects);

        // group the objects by their FDS record type
        Map<String, Collection<IFDSRenderable>> recordMap = new TreeMap<>();

        // Each group's type is taken from its first element, so each group is treated as holding a
        // single type. Groups that share a type are concatenated in the order the dependency
        // manager returned them, and empty groups are skipped.
        for (Iterator<Collection<IFDSRenderable>> itr = objsByType.iterator(); itr.hasNext();) {
            Collection<IFDSRenderable> objects2 = itr.next();
            if (objects2.size() == 0) {
                continue;
            }
            IFDSRenderable exRec = objects2.iterator().next();
            Collection<IFDSRenderable> bannedTypes = recordMap.get(exRec.getFDSType());
            if (bannedTypes == null) {
                bannedTypes = new Vector<IFDSRenderable>(objects2.size());
                recordMap.put(exRec.getFDSType(), bannedTypes);
            }
            bannedTypes.addAll(objects2);
        }

        // Types are emitted in the TreeMap's alphabetical order, for example GRID before HEAD
        // before OBST. Records of one type stay together, followed by a blank line.
        StringBuffer text = new StringBuffer();
        Vector<FDSInputRecord> recs = new Vector<FDSInputRecord>();
        for (Iterator<String> itr = recordMap.keySet().iterator(); itr.hasNext();) {
            String fdsType = itr.next();
            recs.clear();
            // recs is cleared and reused for each type; each object may add any number of records
            // through getInputRecords.
            collectInputRecords(recordMap.get(fdsType), recs);
            renderPyroRecords(recs, fdsType, text);
        }

        dom.pauseUpdates(false);
        // restore the original CHID
        dom.getHeadManager().getHeadRecord().setCHID(oldCHID);
        dom.resumeUpdates();

        return text.toString();

    }

    private static void collectInputRecords(Collection<IFDSRenderable> objects, Collection<FDSInputRecord> rvColl) {
        for (IFDSRenderable fdsObj : objects) {
            fdsObj.getInputRecords(rvColl);
        }
    }

    /**
     * A type whose objects produced no records writes nothing, not even the blank separator line.
     */
    private static void renderPyroRecords(Collection<FDSInputRecord> recs, String fdsname, StringBuffer out) {
        if (recs.isEmpty()) {
            return;
        }
        String seperator = System.getProperty("line.separator");

        for (FDSInputRecord rec : recs) {
            out.append(renderRecord(rec));
        }
        out.append(seperator);
    }

    /**
     * Produces one line of the form &TYPE KEY=value ... / comment. Example: type VENT with SURF_ID
     * holding 'OPEN' gives &VENT SURF_ID='OPEN'/ plus the line separator. A record with any
     * DISABLED value is prefixed with //, which turns the whole line into a comment as far as
     * parse is concerned.
     */
    public static String renderRecord(FDSInputRecord rec) {
        StringBuffer bld = new StringBuffer();
        if (rec.getValue("DISABLED") != null) {
            bld.append("//");
        }
        bld.append("&");
        bld.append(rec.getType());
        String[] keys = rec.getKeys();
        // Keys come in the order getKeys returns them. Each value goes through renderValue, which
        // throws on value types it does not handle.
        for (int i = 0; i < keys.length; i++) {
            bld.append(" ");
            bld.append(keys[i] + "=");
            bld.append(renderValue(rec.getValue(keys[i])));
        }
        bld.append("/");
        String comment = rec.getComment();
        if (comment != null) {
            bld.append(" " + comment);
        }

        bld.append(System.getProperty("line.separator"));
        return bld.toString();
    }

    private static String renderUnprocessedRecords(Collection<FDSInputRecord> recs) {
        StringBuffer bld = new StringBuffer();
        for (FDSInputRecord rec : recs) {
            bld.append(renderUnprocRecord(rec));
        }
        return bld.toString();
    }

    /**
     * Prefers the original text kept in the debug info, wrapped back in & and /, so the record
     * reappears as it was read rather than re-rendered. Without debug info it falls back to
     * renderRecord.
     */
    private static String renderUnprocRecord(FDSInputRecord rec) {
        if (rec.getDebugInfo() == null) {
            return renderRecord(rec);
        }
        return "&" + rec.getDebugInfo().getOriginalText() + "/" + System.getProperty("line.separator");
    }

    public static String renderRecords(FDSInputRecord[] recs) {
        return renderRecords(Arrays.asList(recs));
    }

    /**
     * Concatenates renderRecord output. parseRecords uses this for leftover records, so they are
     * stored in rendered form rather than as originally typed.
     */
    public static String renderRecords(Collection<FDSInputRecord> recs) {
        StringBuffer bld = new StringBuffer();
        for (FDSInputRecord rec : recs) {
            bld.append(renderRecord(rec));
        }
        return bld.toString();
    }

    /**
     * Formats one parameter value in FDS syntax, recursing into Vectors so that arrays come out
     * comma-separated. Example: a Vector of 1.0 and 2.5 gives 1.000000E000, 2.500000E000.
     */
    private static String renderValue(Object value) {
        StringBuffer bld = new StringBuffer();
        if (value instanceof Vector<?>) {
            Vector<?> values = (Vector<?>) value;
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    bld.append(", ");
                }
                bld.append(renderValue(values.get(i)));
            }
        } else if (value instanceof Boolean) {
            if ((Boolean) value) {
                bld.append(".TRUE.");
            } else {
                bld.append(".FALSE.");
            }
        } else if (value instanceof String) {
            // Quotes are added without escaping, so the string is written exactly as stored.
            bld.append("'" + value.toString() + "'");
        } else if (value instanceof Double) {
            // The pattern is reapplied every time because the shared format may still hold an
            // easy-read pattern left by an earlier value.
            if (!d_easyReadFormat) {
                d_doubleFormat.applyPattern("0.000000E000");
            } else {
                double number = (Double) value;
                // Easy-read ranges use the absolute value. From 0.01 to 0.4999 a value gets four
                // decimals (0.25 gives 0.2500, -0.25 gives -0.2500). From 0.5 to 999, and exactly
                // zero, it gets two (12.3 gives 12.30). Anything else stays scientific, including
                // values between 0.4999 and 0.5 and values above 999 (1500 gives 1.500000E003).
                if (Math.abs(number) >= 0.01 && Math.abs(number) <= 0.4999) {
                    d_doubleFormat.applyPattern("0.0000");
                } else if ((Math.abs(number) >= 0.5 && Math.abs(number) <= 999) || number == 0) {
                    d_doubleFormat.applyPattern("0.00");
                } else {
                    d_doubleFormat.applyPattern("0.000000E000");
                }
            }

            bld.append(d_doubleFormat.format(((Double) value).doubleValue()));
        } else if (value instanceof Integer) {
            bld.append(value.toString());
        } else {
            // Any other type, such as Long or Float, is rejected; a null value fails at getClass
            // with a NullPointerException instead.
            throw new IllegalArgumentException("Unknown value type: " + value.getClass().getName());
        }
        return bld.toString();
    }

    /**
     * The classes whose objects writeFile and renderAllPyroRecords emit. The set is public and
     * mutable, so a change made anywhere alters what every later save writes.
     */
    public static final Set<Class> WRITE_RECS = new HashSet<>();
    static {
        WRITE_RECS.add(FDSComposite.class);
        WRITE_RECS.add(AlignedBlock.class);
        WRITE_RECS.add(FDSConvexPoly.class);
        WRITE_RECS.add(Wall.class);
        WRITE_RECS.add(AlignedHole.class);
        WRITE_RECS.add(Hole.class);
        WRITE_RECS.add(Vent.class);
        WRITE_RECS.add(Slab.class);
        WRITE_RECS.add(BNDFRecord.class);
        WRITE_RECS.add(Grid.class);
        WRITE_RECS.add(HeadRecord.class);
        WRITE_RECS.add(IsofRecord.class);
        WRITE_RECS.add(PyroMod.MiscRecord.class);
        WRITE_RECS.add(RadiRecord.class);
        WRITE_RECS.add(PipeRecord.class);
        WRITE_RECS.add(PL3DRecord.class);
        WRITE_RECS.add(SlcfRecord.class);
        WRITE_RECS.add(SprkRecord.class);
        WRITE_RECS.add(ThcpRecord.class);
        WRITE_RECS.add(PyroMod.TimeRecord.class);
        WRITE_RECS.add(Floor.class);
        WRITE_RECS.add(SmodRecord.class);
        WRITE_RECS.add(HeatDetector.class);
    }
}
