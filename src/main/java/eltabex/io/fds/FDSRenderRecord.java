/*
 * Turns an FDS record into namelist text of the form "&TYPE field, field / comment". While
 * writing, it builds a SyntaxMap of consecutive span lengths tagged with style names, so that
 * highlighting can follow the written text. A record may instead carry custom text, which replaces
 * the generated output. fromParseRecord copies a parsed record into a renderable one. The String
 * form of renderRecord wraps the writer form and discards its syntax map.
 */
package eltabex.io.fds;

import java.io.PrintWriter;
import java.util.Map;

import thunderheadeng.io.StringPrintWriter;

public class FDSRenderRecord extends FDSRecord {
   static final long serialVersionUID = 1L;

   private String d_customText   = null;

   public FDSRenderRecord(FDSRecordSpec spec, boolean isInBrackets) {
      super(spec, isInBrackets);
   }

   public static FDSRenderRecord fromParseRecord(FDSParseRecord record) {
      // The bracket flag is always false here, whatever the parsed record had. The comment,
      // unknown properties and known values are copied.
      FDSRenderRecord result = new FDSRenderRecord(record.getSpec(), false);

      result.setComment(record.getComment());
      for (UnknownProp prop : record.getUnknownProps()) {
         result.addUnknownProp(prop.key, prop.values);
      }
      for (Map.Entry<String,Object> entry : record.getProperties().entrySet()) {
         result.setValue(entry.getKey(), entry.getValue());
      }

      return result;
   }

   @Override
   public boolean empty() {
      // Custom text alone is enough to make the record non-empty, even with no fields.
      return super.empty() && d_customText == null;
   }

   public void setCustomText(String text) {
      d_customText = text;
   }

   public String getCustomText() {
      return d_customText;
   }

   public String renderRecord(FDSRenderProps props, IFDSFieldRenderer renderer) {
      StringPrintWriter writer = new StringPrintWriter();
      renderRecord(writer, props, renderer);
      return writer.toString();
   }

   public SyntaxMap renderRecord(PrintWriter writer, FDSRenderProps props, IFDSFieldRenderer renderer) {
      SyntaxMap synMap = new SyntaxMap();

      if (d_customText != null) {
         writer.println(d_customText);
         // Custom text is written verbatim with a line end, and the caller receives null rather
         // than a syntax map.
         return null;
      }

      // Spans are recorded in output order: 1 for "&", then the type plus its trailing space. For
      // type "OBST" that span is 5.
      synMap.putSmart(1, "SYMBOL_SPECIAL");
      synMap.putSmart(getType().length()+1, "SYMBOL_KEYWORD");
      writer.append("&");
      writer.append(getType());
      writer.append(" ");

      String fieldSep = props.getFieldSep();

      // One counter covers both known and unknown properties, so a separator appears only between
      // written fields. Fields that render to an empty string are skipped and get no separator.
      int count = 0;
      for (Map.Entry<String,Object> entry : getProperties().entrySet()) {
         SyntaxMap fieldSyntax = new SyntaxMap();
         String value = renderToString(props, entry.getKey(), entry.getValue(), fieldSyntax);
         if (value.length() > 0) {
            if (count++ > 0) {
               synMap.putSmart(fieldSep.length(), "SYMBOL_SPECIAL");
               writer.append(fieldSep);
            }
            // The field's own spans are merged after the separator's span, keeping the positions
            // in step with the text written next.
            synMap.mergeSyntaxToRoot(fieldSyntax);

            renderer.render(writer, entry.getKey(), value);
         }
      }

      for (UnknownProp prop : getUnknownProps()) {
         if (count++ > 0) {
            synMap.putSmart(fieldSep.length(), "SYMBOL_SPECIAL");
            writer.append(fieldSep);
         }
         writer.append(prop.render(synMap));
      }

      // One span for "/" and, when there is a comment, its length plus one for the leading space.
      synMap.putSmart(1, "SYMBOL_SPECIAL");
      writer.append("/");
      String comment = getComment();
      if (comment != null) {
         synMap.putSmart(comment.length() + 1, "SYMBOL_COMMENT");
         writer.append(" " + comment);
      }
      writer.append(props.getNewline());

      return synMap;
   }

   protected String renderToString(FDSRenderProps props, String key, Object value, SyntaxMap synMap) {
      FDSRecordSpec.Field field = getSpec().fields.get(key);
      // Every key stored on the record is expected to have a field in its spec.
      assert field != null;

      try {
         return field.render(props, value, synMap);
      }
      catch (Throwable e) {
         // Any failure is wrapped with the type and key (for example "Error rendering OBST:XB"),
         // so the failing field can be identified.
         String msg = String.format("Error rendering %s:%s",
                                    getType(), key);
         throw new RuntimeException(msg, e);
      }
   }
}
