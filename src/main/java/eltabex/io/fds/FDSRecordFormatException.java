package eltabex.io.fds;

import eltabex.Intl;

/**
 * A record whose contents can't be used. Carries the record, so the message can name its type and
 * line.
 */
public class FDSRecordFormatException extends FDSParseException
{
   static final long serialVersionUID = 1L;

   private final FDSParseRecord d_record;
   private final String d_error;

   public FDSRecordFormatException(FDSParseRecord rec) {
      this(rec, Intl.intl("Invalid record."));
   }

   public FDSRecordFormatException(String error) {
      this(null, error);
   }

   public FDSRecordFormatException(FDSParseRecord rec, String error) {
      // The message is built from the record before the fields are set, because super must run
      // first; describe is static so it can be called there.
      super(describe(rec, error));
      d_record = rec;
      d_error = error;
   }

   private static String describe(FDSParseRecord rec, String error) {
      if (rec == null) {
         return error;
      }
      // A negative line means the record has no known line, so the message names only its type.
      if (rec.getLine() < 0) {
         return String.format(Intl.intl("%1$s record: %2$s"), rec.getType(), error);
      }
      return String.format(Intl.intl("%1$s record on line %2$d: %3$s"), rec.getType(), rec.getLine(), error);
   }

   public FDSParseRecord getRecord() {
      return d_record;
   }

   /** The error alone, without the record's type and line. */
   public String getError() {
      return d_error;
   }
}
