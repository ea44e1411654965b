package eltabex.io.fds;

import thunderheadeng.util.Warning;

/**
 * A problem found while reading FDS input, tied to its record. Info 0 is the warning, 1 the action
 * taken, 2 the record's line and 3 the record's text.
 */
public class FDSParseWarning extends Warning
{
   static final long serialVersionUID = 1L;

   private final FDSParseRecord d_record;

   public FDSParseWarning(FDSParseRecord rec, String warning, String detail) {
      super(warning, detail);
      d_record = rec;
   }

   public FDSParseRecord getRecord() {
      return d_record;
   }

   @Override
   public String getWarningInfo(int type) {
      switch (type) {
         case 2:
            // Blank when there is no record or it was not read from text.
            return (d_record == null || d_record.getLine() < 0) ? "" : Integer.toString(d_record.getLine());
         case 3:
            // The text as read, else a rebuilt form.
            return (d_record == null) ? "" : d_record.toString();
         default:
            Object info = super.getWarningInfo(type);
            // Never null: missing info becomes an empty string.
            return (info == null) ? "" : info.toString();
      }
   }
}
