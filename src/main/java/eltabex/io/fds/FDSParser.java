/*
 * Turns FDS input into objects in a PyroMod in two passes. First FDSGrammar turns the text into
 * parse records, using the record specs and finish record type that the subclass supplies. Then
 * the records are dispatched to record parsers that the subclass creates. Every public overload
 * ends in parseBuffer or parseRecords, and each call builds its own FDSParsingInfo, which carries
 * the write container, the containers searched for references and the FDSParseResult handed back.
 * Model updates are paused while records are dispatched. Records that no parser claims are
 * rendered back to text and stored as the container's unprocessed records.
 */
package eltabex.io.fds;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;

public abstract class FDSParser
{
   // For reading things in.
   private static final String DECODER_NAME = "UTF-8";
   private static Charset CHARSET = Charset.forName(DECODER_NAME);
   private static CharsetDecoder DECODER = CHARSET.newDecoder();

   /**
    * Subclass hook that builds the state for one parse. parsingFile is null when parsing a buffer
    * or a ready-made record list; new objects go into wContainer, and rContainer is also searched
    * when records refer to other objects.
    */
   protected abstract FDSParsingInfo createParsingInfo(String parsingFile, PyroMod wContainer, PyroMod rContainer);
   /**
    * Subclass hook; the order of the returned list is the order in which process and postProcess
    * run, and one parser may claim several record types.
    */
   protected abstract List<? extends IFDSRecordParser> createParsers(FDSParsingInfo info);

   // For grammar/parsing.
   protected abstract Map<String, FDSRecordSpec> getRecordSpecs();
   /**
    * Record type handed to FDSGrammar.parse together with the specs.
    */
   protected abstract String getFinishRecType();

   /**********************************************************************************************
    * Core API
    **********************************************************************************************/
   public FDSParseResult parseFile(String parsingFile, PyroMod container)
   throws IOException, FDSParseException {
      // Passing the same PyroMod twice makes FDSParsingInfo keep a single search container, so
      // lookups search that one model only.
      return parseFile(parsingFile, container, container);
   }

   public FDSParseResult parseFile(String parsingFile, PyroMod wContainer, PyroMod rContainer)
   throws IOException, FDSParseException {
      // The whole file is read into memory before the grammar pass starts.
      CharSequence input = getBufferFromFile(parsingFile);
      return parseBuffer(parsingFile, input, wContainer, rContainer);
   }

   public FDSParseResult parseBuffer(CharSequence input, PyroMod container)
   throws IOException, FDSParseException {
      return parseBuffer(input, container, container);
   }

   public FDSParseResult parseBuffer(CharSequence input, PyroMod wContainer, PyroMod rContainer)
   throws IOException, FDSParseException {
      // No file name travels with a plain buffer, so neither the grammar nor the parsing info gets
      // one.
      return parseBuffer(null, input, wContainer, rContainer);
   }

   public FDSParseResult parseRecords(List<FDSParseRecord> recs, PyroMod container)
   throws IOException, FDSParseException {
      return parseRecords(recs, container, container);
   }

   public FDSParseResult parseRecords(List<FDSParseRecord> recs, PyroMod wContainer, PyroMod rContainer)
   throws IOException, FDSParseException {
      // Skips the grammar pass, so the records go straight to dispatch and only dispatch warnings
      // land in the result.
      FDSParsingInfo info = createParsingInfo(null, wContainer, rContainer);
      parseRecords(recs, null, info);

      return info.getParseResult();
   }



   /**********************************************************************************************
    * Helper functions
    **********************************************************************************************/

   protected FDSParseResult parseBuffer(
      String parsingFile,
      CharSequence input,
      PyroMod wContainer,
      PyroMod rContainer
   ) throws IOException, FDSParseException {
      // A fresh FDSParsingInfo per call means warnings and unparsed records never carry over from
      // an earlier parse.
      FDSParsingInfo info = createParsingInfo(parsingFile, wContainer, rContainer);

      return parseBuffer(parsingFile, input, info);
   }

   /**
    * Grammar warnings are written into the same warningReport that dispatch later fills, so the
    * returned result covers both passes.
    */
   protected FDSParseResult parseBuffer(String parsingFile, CharSequence input, FDSParsingInfo info)
   throws IOException, FDSParseException {
      //
      // Pass 1: FDS Grammar.
      //
      List<FDSParseRecord> recs = FDSGrammar.parse(
         input,
         parsingFile,
         info.getParseResult().warningReport,
         getRecordSpecs(),
         getFinishRecType()
      );

      //
      // Pass 2: Build PyroMod.
      //
      parseRecords(recs, null, info);

      return info.getParseResult();
   }

   /**
    * Decodes the file as UTF-8 and rebuilds it line by line, so every line ending becomes the
    * platform separator; on Windows "a\nb" turns into "a\r\nb\r\n", a separator being added after
    * the last line even if the file had none.
    */
   protected static CharSequence getBufferFromFile(String file)
   throws IOException, UnsupportedEncodingException {
      // Read the file line by line, normalizing line endings to the platform separator.
      try (BufferedReader in = new BufferedReader(new InputStreamReader(
               new FileInputStream(file), DECODER_NAME)))
      {
         StringBuilder sb = new StringBuilder();
         String line;
         while ((line = in.readLine()) != null) {
            sb.append(line);
            sb.append(System.getProperty("line.separator"));
         }
         // The StringBuilder itself is returned as the CharSequence, so no separate String copy is
         // made.
         return sb;
      }
   }

   protected void parseRecords(List<FDSParseRecord> recs, String filename, FDSParsingInfo info)
   throws IOException, FDSParseException {
      // Pause model events while we are working.
      info.getContainer().pauseUpdates(false);

      // The finally block resumes updates and fires the change event even when parse throws, so a
      // failed parse never leaves the model paused.
      try {
      // Parse records.
      parse(info, recs);

      // The set holds records whose type no parser claims, plus any records that parsers added to
      // it during process.
      if (!info.getParseResult().unparsedRecords.isEmpty()) {
         // Put the records in the 'Additional Records' category.
         String old = info.getContainer().getUnprocessedRecords();

         // The current unprocessed text is handed to the renderer before the new records are
         // rendered, and the renderer's output then replaces the stored value.
         FDSStringRenderer renderer = new FDSStringRenderer(old, new FDSRenderProps());
         for (FDSParseRecord rec : info.getParseResult().unparsedRecords) {
            // A null source is passed because these records belong to no model object.
            FDSRenderRecord renderRec = FDSRenderRecord.fromParseRecord(rec);
            renderer.render(renderRec, null);
         }
         info.getContainer().setUnprocessedRecords(renderer.toString());
      }
      } finally {
      // Send out a bunch of events to the GUI.
      info.getContainer().resumeUpdates();
      // Both the filename and model change are announced in one event, after updates resume.
      info.getContainer().getEvents().changed(
         info.getContainer(),
         new Object[]{PyroMod.EVT_FILENAME_CHANGED, PyroMod.EVT_MODEL_CHANGED}
      );
      }
   }

   private void parse(FDSParsingInfo info, List<FDSParseRecord> recs)
   throws FDSParseException {
      List<? extends IFDSRecordParser> ps = createParsers(info);

      //
      // Sort the records into their buckets.
      //
      Map<IFDSRecordParser, List<FDSParseRecord>> rPMap = new IdentityHashMap<>();
      // Keyed by identity, so two parser instances that compare equal still get separate buckets;
      // every parser gets a bucket, so later lookups by parser return a list.
      for (IFDSRecordParser p : ps) {
         rPMap.put(p, new ArrayList<FDSParseRecord>());
      }

      // Sort the parsers.
      Map<String, List<IFDSRecordParser>> pRMap = new HashMap<String, List<IFDSRecordParser>>();

      // Sort the unsupported record types. Pair with the parsers.
      Map<String, Map<String, String>> unsupRTMap = new HashMap<String, Map<String, String>>();


      // Builds two maps keyed by record type: the parsers that claim it, and the unsupported
      // fields that those parsers report for it. When several parsers claim one type they share
      // one field map, and a later parser reporting the same field overwrites the earlier reason.
      for(IFDSRecordParser p : ps) {
         Set<String> rTypes = new HashSet<String>();
         p.getRecordTypes(rTypes);

         for (String rType : rTypes) {
            // Parsers.
            List<IFDSRecordParser> rParsers = pRMap.get(rType);
            if (rParsers == null) {
               rParsers = new ArrayList<IFDSRecordParser>();
               pRMap.put(rType, rParsers);
            }

            rParsers.add(p);

            // Unsupported record types
            Map<String, String>  urMap = unsupRTMap.get(rType);
            if (urMap == null) {
               urMap = new LinkedHashMap<String, String>();
               unsupRTMap.put(rType, urMap);
            }

            // Entries map a field name to a reason: "UNSUPPORTED", or any other string, which the
            // warning code below treats as the version in which the field was deprecated.
            p.getUnsupportedFields(rType, urMap);
         }
      }

      // Each record goes into the bucket of every parser that claims its type, in input order; a
      // record of an unclaimed type gets a warning instead and goes to the unparsed set.
      for (FDSParseRecord rec : recs) {
         List<IFDSRecordParser> rParsers = pRMap.get(rec.getType());

         if (rParsers == null) {
            info.addWarning(
               rec,
               String.format(Intl.intl("%s records are not yet supported."),
                  rec.getType()
               ),
               Intl.intl("Adding to additional records section.")
            );
            info.getParseResult().unparsedRecords.add(rec);
         } else {
            for (IFDSRecordParser p : rParsers) {
               rPMap.get(p).add(rec);
            }
         }
      }

      //
      // Go through each record parser and process the related records.
      //
      Collection<Runnable> processes = new ArrayDeque<Runnable>();

      // The same set is passed to every parser, so a parser can add records it cannot handle;
      // those are then skipped by the field check and stored as additional records.
      final Set<FDSParseRecord> unknownRecs = info.getParseResult().unparsedRecords;
      for(IFDSRecordParser p : ps) {
         List<FDSParseRecord> pRecs = rPMap.get(p);
         p.process(pRecs, unknownRecs);

         // Some parsers may put records in the 'Additional Fields' map, which
         // we need to deal with after the fact. Make a note of those now.
         for (FDSParseRecord rec : pRecs) {
            // Deferred actions are collected now and run only after every parser's process call,
            // so each action runs after all of the parse-time model building.
            Runnable additionalRec = rec.getAdditionalRec();
            if (additionalRec != null) {
               // Clearing the action after queuing it keeps it from being queued twice when the
               // record sits in several parsers' buckets.
               processes.add(additionalRec);

               // Clear the field to signal that we've dealt with it.
               rec.setAdditionalRecord(null);
            }
         }
      }

      // Run through each of the deferred recs. These are recs where we sent
      // parsed information to a different rec.
      for (Runnable rec : processes) {
         // Runs in the order the actions were queued, which follows the parser list and then the
         // bucket order.
         rec.run();
      }

      //
      // Execute post-processing routines for each parser.
      //
      for(IFDSRecordParser p : ps) {
         // Post-processing comes after the deferred actions, so it sees their effects.
         p.postProcess();
      }

      //
      // Check for unsupported fields.
      //
      for (FDSParseRecord rec : recs) {
         // Don't check unparsed records.
         if (info.getParseResult().unparsedRecords.contains(rec)) {
            // Records with no parser, or handed back by one, get no field warnings.
            continue;
         }

         // A copy is filtered so that the shared per-type map stays intact for the next record.
         // Fields that are not present in this record are dropped by retainAll.
         Map<String, String> unsupProps = new LinkedHashMap<String, String>(
            unsupRTMap.get(rec.getType())
         );

         unsupProps.keySet().retainAll(rec.getProperties().keySet());
         if (!unsupProps.isEmpty()) {
            // Sort the keys by reason.
            Map<String, String> reasons = new HashMap<String, String>();
            for (Map.Entry<String, String> e : unsupProps.entrySet()) {
               if (!reasons.containsKey(e.getValue())) {
                  reasons.put(e.getValue(), "");
               }

               String list = reasons.get(e.getValue());
               if (list.length() > 0) {
                  list += ", ";
               }

               list += e.getKey();
               reasons.put(e.getValue(), list);
            }

            // Render those fields.
            for (Map.Entry<String, String> e : reasons.entrySet()) {
               String warning, detail;

               // Only the literal "UNSUPPORTED" picks the unsupported message; every other reason
               // is reported as a deprecation version.
               if (e.getKey().equals("UNSUPPORTED")) {
                  // Unsupported.
                  warning = String.format(
                     Intl.intl("These fields are not yet supported: %s"), e.getValue()
                  );

                  // Records that were put in extractedUnsupportedRecs get an HTML detail saying
                  // that their fields were kept in the Additional Fields of the extracted object.
                  if (info.getParseResult().extractedUnsupportedRecs.contains(rec)) {
                     detail = "<html><p>" + Intl.intl("Adding to <b>Additional Fields</b> of extracted object.") + "</p></html>";
                  } else {
                     detail = Intl.intl("Ignoring unsupported fields. Behavior of the model may change.");
                  }
               } else {
                  // Deprecated.
                  warning = String.format(
                     Intl.intl("These fields are deprecated as of %s: %s"), e.getKey(), e.getValue()
                  );
                  detail = Intl.intl("Ignoring unsupported fields. Behavior of the model may change.");
               }

               info.addWarning(rec, warning, detail);
            }
         }
      }
   }
}
