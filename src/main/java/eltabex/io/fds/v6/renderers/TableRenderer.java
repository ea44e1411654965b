package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

/**
 * Writes tables as TABL records, one per row.
 */
public class TableRenderer
{
   /**
    * Holds only static helpers and is never instantiated.
    */
   private TableRenderer() {
   }

   /** A table ID unique in the file, made from the owner's name and the field that names it. */
   public static String createID(FDSNameMap nameMap, String ownerID, String fdsField) {
      return nameMap.generateName("TABL", ownerID + "_" + fdsField);
   }

   public static void render(IFDSRecordRenderer renderer, Map<String, List<List<Double>>> tables) {
      for (Map.Entry<String, List<List<Double>>> e : tables.entrySet()) {
         // Each row becomes its own TABL record under the same ID; a table with no rows writes
         // nothing.
         for (List<Double> row : e.getValue()) {
            FDSRenderRecord rec = FDS6Const.newRenderRecord("TABL");
            rec.setValue("ID", e.getKey());
            // The row is copied, so later changes to the caller's list don't reach the record.
            rec.setValue("TABLE_DATA", new ArrayList<>(row));
            renderer.render(rec, null);
         }
      }
   }
}
