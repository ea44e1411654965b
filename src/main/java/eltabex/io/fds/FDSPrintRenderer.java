/*
 * Writes records as text to a PrintWriter, leaving each record's layout to
 * FDSRenderRecord.renderRecord together with the current field renderer.
 */
package eltabex.io.fds;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import eltabex.domain.IPyroObject;

public class FDSPrintRenderer extends AFDSRecordRenderer
{
   protected final PrintWriter d_writer;
   /**
    * The field renderer can be swapped with setFieldRenderer; each render call uses the one set at
    * that moment.
    */
   protected IFDSFieldRenderer d_fieldRenderer = DefaultFieldRenderer.INSTANCE;

   public FDSPrintRenderer(OutputStream out, FDSRenderProps props) {
      super(props);

      // Streams are wrapped in a buffer; the PrintWriter does not flush by itself, so output may
      // wait until the caller flushes getWriter.
      if (!(out instanceof BufferedOutputStream)) {
         out = new BufferedOutputStream(out);
      }
      d_writer = new PrintWriter(out);
   }

   public FDSPrintRenderer(PrintWriter writer, FDSRenderProps props) {
      super(props);
      // The given writer is used as is, with no buffering added.
      d_writer = writer;
   }

   public void setFieldRenderer(IFDSFieldRenderer fr) { d_fieldRenderer = fr; }
   public IFDSFieldRenderer getFieldRenderer() { return d_fieldRenderer; }
   public PrintWriter getWriter() { return d_writer; }


   /**
    * @see AFDSRecordRenderer#render(FDSRenderRecord, IPyroObject)
    */
   @Override
   public void render(FDSRenderRecord record, IPyroObject o) {
      // Pass it off to our friends.
      record.renderRecord(d_writer, props(), d_fieldRenderer);
   }

   @Override
   public void renderEmptyLine() {
      // Writes the platform line separator.
      d_writer.println();
   }
}
