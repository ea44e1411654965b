package eltabex.io.fds;

/**
 * Failure to read FDS input: the text breaks the namelist grammar or a record cannot be turned
 * into the model.
 */
public class FDSParseException extends Exception
{
   static final long serialVersionUID = 1L;

   /**
    * Grammar errors put the file and line at the start of the message.
    */
   public FDSParseException(String message) {
      super(message);
   }

   public FDSParseException(String message, Throwable cause) {
      super(message, cause);
   }
}
