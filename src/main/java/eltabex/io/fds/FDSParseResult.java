package eltabex.io.fds;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;

/**
 * What reading FDS input produced: the objects made, the records no parser took, and the warnings.
 */
public class FDSParseResult
{
   /**
    * Warnings from all records collect in this one report. The record sets keep the order records
    * were added and hold each record only once.
    */
   public final FDSWarningReport warningReport = new FDSWarningReport();

   /** Objects made from the records, in the order they were made. */
   public final List<IPyroObject> extractedObjs = new ArrayList<>();

   /** Records that go to the model's additional records. */
   public final Set<FDSParseRecord> unparsedRecords = new LinkedHashSet<>();

   /** Records whose unsupported fields were kept as custom properties of the object made. */
   public final Set<FDSParseRecord> extractedUnsupportedRecs = new LinkedHashSet<>();
}
