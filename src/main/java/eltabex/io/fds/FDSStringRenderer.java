package eltabex.io.fds;

import java.io.PrintWriter;
import java.io.StringWriter;

import eltabex.domain.IPyroObject;

/**
 * Renders records to text held in memory; toString gives the text.
 */
public class FDSStringRenderer extends AFDSRecordRenderer
{
   private final StringWriter d_text = new StringWriter();
   private final PrintWriter d_writer = new PrintWriter(d_text);

   public FDSStringRenderer(FDSRenderProps props) {
      this(null, props);
   }

   /** Starts from the given text (may be null); records are added after it. */
   public FDSStringRenderer(String text, FDSRenderProps props) {
      super(props);
      if (text != null) {
         // The start text goes straight into d_text, and the writer also writes to d_text, so
         // records rendered later follow it.
         d_text.append(text);
      }
   }

   @Override
   public void render(FDSRenderRecord record, IPyroObject source) {
      record.renderRecord(d_writer, props(), DefaultFieldRenderer.INSTANCE);
   }

   @Override
   public void renderEmptyLine() {
      // Uses the newline from the render props, not the platform line separator.
      d_writer.append(props().getNewline());
   }

   @Override
   public String toString() {
      // Flushes the writer so the returned text holds every record written through it.
      d_writer.flush();
      return d_text.toString();
   }
}
