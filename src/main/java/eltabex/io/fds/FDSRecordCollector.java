package eltabex.io.fds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import eltabex.domain.IPyroObject;

/**
 * This {@code FDSRecordCollector} doesn't really render anything,
 * but instead collects the records, grouped by their source object.
 */
public class FDSRecordCollector extends AFDSRecordRenderer {
   private final Map<IPyroObject, List<FDSRenderRecord>> d_records;

   public FDSRecordCollector(FDSRenderProps props) {
      super(props);
      d_records = new LinkedHashMap<>();
   }

   /**
    * Builds a new flattened list on each call.
    */
   public List<FDSRenderRecord> getRecords() {
      return Collections.unmodifiableList(
         d_records.values().stream().flatMap(Collection::stream).collect(Collectors.toList())
      );
   }

   /**
    * Returns an unmodifiable view of the record map.
    */
   public Map<IPyroObject, List<FDSRenderRecord>> getRecordMap() {
      return Collections.unmodifiableMap(d_records);
   }

   /**
    * Returns null for an object that produced no records. The list returned is the live internal
    * one.
    */
   public List<FDSRenderRecord> getRenderRecords(IPyroObject obj) {
      return d_records.get(obj);
   }

   @Override
   public void render(FDSRenderRecord rec, IPyroObject source) {
      // A null source is allowed; LinkedHashMap accepts a null key, so such records are grouped
      // together.
      List<FDSRenderRecord> recs = d_records.computeIfAbsent(source, k -> new ArrayList<>());
      recs.add(rec);
   }

   @Override
   public void renderEmptyLine() {
      // Does nothing.
   }
}
