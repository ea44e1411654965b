package eltabex.io.fds;

import java.io.PrintWriter;

/**
 * Writes one rendered field ("KEY=VALUE") of a record.
 */
public interface IFDSFieldRenderer
{
   /**
    * key is the field name alone, so it need not be parsed back out of renderedField.
    */
   void render(PrintWriter writer, String key, String renderedField);
}
