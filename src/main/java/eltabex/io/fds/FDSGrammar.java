package eltabex.io.fds;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import eltabex.Intl;

/**
 * Reads FDS namelist text into records. A record starts with '&amp;' as the first character of a
 * line and ends with '/'; everything outside records is comment, and the text after the '/' on its
 * line becomes the record's comment. Values are quoted strings, numbers, logicals (.TRUE., T, ...)
 * and repeats ("3*0."); a field may carry an index or range, e.g. QUANTITY(2:3) or MATL_ID(1,1:2).
 * Unindexed values fill an array in Fortran order. Each value is checked against the record's
 * spec: fields the spec doesn't know, and records of unknown type, are kept as unknown properties.
 */
public final class FDSGrammar
{
   /**
    * LPAREN to COLON follow the order of "()=,:", so a punctuation token's type is its index there
    * plus LPAREN.
    */
   private static final int WORD = 0, STRING = 1, LPAREN = 2, RPAREN = 3, EQ = 4, COMMA = 5, COLON = 6, SLASH = 7;

   private static final class Token
   {
      final int type;
      final String text;
      final int line;

      Token(int type, String text, int line) {
         this.type = type;
         this.text = text;
         this.line = line;
      }
   }

   private final CharSequence d_in;
   private final String d_file;
   private final FDSWarningReport d_warnings;
   private final Map<String, FDSRecordSpec> d_specs;
   /**
    * One spec per unknown record type, made from the type name on first sight and shared by later
    * records of that type.
    */
   private final Map<String, FDSRecordSpec> d_unknownSpecs = new HashMap<>();
   private int d_pos;
   private int d_line = 1;

   private FDSGrammar(CharSequence in, String file, FDSWarningReport warnings, Map<String, FDSRecordSpec> specs) {
      d_in = in;
      d_file = file;
      d_warnings = warnings;
      d_specs = specs;
   }

   /**
    * Reads the records of the text, up to and including the first record of type finishType (may
    * be null). Value problems become warnings; broken syntax throws.
    */
   public static List<FDSParseRecord> parse(CharSequence input, String file, FDSWarningReport warnings,
      Map<String, FDSRecordSpec> specs, String finishType) throws FDSParseException
   {
      return new FDSGrammar(input, file, warnings, specs).records(finishType);
   }

   private List<FDSParseRecord> records(String finishType) throws FDSParseException {
      List<FDSParseRecord> recs = new ArrayList<>();
      // A '&' opens a record only when nothing but whitespace precedes it on its line; any other
      // text is comment.
      boolean lineStart = true;
      while (d_pos < d_in.length()) {
         char c = d_in.charAt(d_pos);
         if (c == '&' && lineStart) {
            FDSParseRecord rec = record();
            recs.add(rec);
            if (finishType != null && finishType.equals(rec.getType())) {
               break;
            }
            lineStart = false;
            continue;
         }
         if (isNewline(c)) {
            newline();
            lineStart = true;
            continue;
         }
         if (!Character.isWhitespace(c)) {
            lineStart = false;
         }
         d_pos++;
      }
      return recs;
   }

   private static boolean isNewline(char c) {
      return c == '\n' || c == '\r';
   }

   private void newline() {
      // CR LF counts as one line break; a lone CR or LF also counts as one.
      if (d_in.charAt(d_pos) == '\r' && d_pos + 1 < d_in.length() && d_in.charAt(d_pos + 1) == '\n') {
         d_pos++;
      }
      d_pos++;
      d_line++;
   }

   private FDSParseException error(int line, String msg) {
      String where = (d_file != null) ? String.format(Intl.intl("%1$s, line %2$d"), d_file, line)
         : String.format(Intl.intl("Line %d"), line);
      return new FDSParseException(where + ": " + msg);
   }

   /** Reads one record starting at its '&', through the comment after its '/'. */
   private FDSParseRecord record() throws FDSParseException {
      int start = d_pos;
      int line = d_line;
      d_pos++;
      int nameStart = d_pos;
      while (d_pos < d_in.length() && isWordChar(d_in.charAt(d_pos))) {
         d_pos++;
      }
      // Uppercased with the root locale so &obst and &OBST read as the same type, whatever the
      // default locale.
      String type = d_in.subSequence(nameStart, d_pos).toString().toUpperCase(Locale.ROOT);
      if (type.isEmpty()) {
         throw error(line, Intl.intl("Record has no name after '&'."));
      }

      List<Token> tokens = tokens(type, line);
      String text = d_in.subSequence(start, d_pos).toString();

      // The rest of the line is the record's comment.
      int cStart = d_pos;
      while (d_pos < d_in.length() && !isNewline(d_in.charAt(d_pos))) {
         d_pos++;
      }
      String comment = d_in.subSequence(cStart, d_pos).toString().trim();

      FDSRecordSpec spec = d_specs.get(type);
      boolean known = spec != null;
      if (!known) {
         spec = d_unknownSpecs.computeIfAbsent(type, FDSRecordSpec::new);
      }
      FDSParseRecord rec = new FDSParseRecord(spec, d_file, line, text);
      rec.setComment(comment);
      fields(rec, tokens, known);
      return rec;
   }

   private static boolean isWordChar(char c) {
      return Character.isLetterOrDigit(c) || c == '_';
   }

   /** Splits the record body into tokens, up to and including its '/'. */
   private List<Token> tokens(String type, int recLine) throws FDSParseException {
      List<Token> tokens = new ArrayList<>();
      while (true) {
         if (d_pos >= d_in.length()) {
            throw error(recLine, String.format(Intl.intl("%s record is not closed with '/'."), type));
         }
         char c = d_in.charAt(d_pos);
         if (isNewline(c)) {
            newline();
         } else if (Character.isWhitespace(c)) {
            d_pos++;
         } else if (c == '/') {
            d_pos++;
            tokens.add(new Token(SLASH, "/", d_line));
            return tokens;
         } else if (c == '&' && atLineStart()) {
            throw error(recLine, String.format(Intl.intl("%s record is not closed with '/'."), type));
         } else if (c == '\'' || c == '"') {
            tokens.add(new Token(STRING, quoted(c, recLine), d_line));
         } else if ("()=,:".indexOf(c) >= 0) {
            d_pos++;
            tokens.add(new Token("()=,:".indexOf(c) + LPAREN, String.valueOf(c), d_line));
         } else {
            int s = d_pos;
            while (d_pos < d_in.length()) {
               char w = d_in.charAt(d_pos);
               // Words end at whitespace, punctuation, a quote or '/', so 3*0.5 and 1.5D3 each
               // stay one token.
               if (Character.isWhitespace(w) || "()=,:/'\"".indexOf(w) >= 0) {
                  break;
               }
               d_pos++;
            }
            // A repeat count may precede a quoted string: 3*'A'.
            if (d_pos < d_in.length() && d_in.charAt(d_pos - 1) == '*' && (d_in.charAt(d_pos) == '\'' || d_in.charAt(d_pos) == '"')) {
               String count = d_in.subSequence(s, d_pos).toString();
               tokens.add(new Token(STRING, count + quoted(d_in.charAt(d_pos), recLine), d_line));
            } else {
               tokens.add(new Token(WORD, d_in.subSequence(s, d_pos).toString(), d_line));
            }
         }
      }
   }

   private boolean atLineStart() {
      for (int i = d_pos - 1; i >= 0; i--) {
         char c = d_in.charAt(i);
         if (isNewline(c)) {
            return true;
         }
         if (!Character.isWhitespace(c)) {
            return false;
         }
      }
      return true;
   }

   /** Reads a quoted string (a doubled quote stands for itself) and returns it with its quotes. */
   private String quoted(char q, int recLine) throws FDSParseException {
      int s = d_pos;
      d_pos++;
      while (true) {
         if (d_pos >= d_in.length()) {
            throw error(recLine, Intl.intl("String is not closed."));
         }
         char c = d_in.charAt(d_pos);
         if (c == q) {
            if (d_pos + 1 < d_in.length() && d_in.charAt(d_pos + 1) == q) {
               d_pos += 2;
               continue;
            }
            d_pos++;
            return d_in.subSequence(s, d_pos).toString();
         }
         if (c == '\n') {
            d_line++;
         }
         d_pos++;
      }
   }

   /** True when the tokens from i on start a new field: a name followed by '=' or an index. */
   private static boolean startsField(List<Token> t, int i) {
      // Names are told from values only by the '=' or '(' after them: in XB=0,1 ID='A' the values
      // of XB stop at ID.
      return t.get(i).type == WORD && i + 1 < t.size() && (t.get(i + 1).type == EQ || t.get(i + 1).type == LPAREN);
   }

   private void fields(FDSParseRecord rec, List<Token> t, boolean knownType) throws FDSParseException {
      int i = 0;
      while (true) {
         // The token list always ends with '/', so these lookups stay in range; an unclosed index
         // reaches '/' and fails as an invalid index.
         while (t.get(i).type == COMMA) {
            i++;
         }
         Token key = t.get(i);
         if (key.type == SLASH) {
            return;
         }
         if (!startsField(t, i)) {
            throw error(key.line, String.format(Intl.intl("Unexpected \"%1$s\" in %2$s record."), key.text, rec.getType()));
         }
         String name = key.text.toUpperCase(Locale.ROOT);
         i++;

         // Index spec: each entry is n, n:m or an open range.
         List<int[]> ranges = null;
         StringBuilder ixText = new StringBuilder();
         if (t.get(i).type == LPAREN) {
            ranges = new ArrayList<>();
            i++;
            ixText.append('(');
            // MIN_VALUE marks a bound not given: (2) gives {2,2}, (2:) gives {2,MIN} and (:3)
            // gives {MIN,3}.
            int[] cur = { Integer.MIN_VALUE, Integer.MIN_VALUE };
            boolean range = false;
            while (t.get(i).type != RPAREN) {
               Token it = t.get(i++);
               ixText.append(it.text);
               if (it.type == COMMA) {
                  ranges.add(range ? cur : new int[] { cur[0], cur[0] });
                  cur = new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };
                  range = false;
               } else if (it.type == COLON) {
                  range = true;
               } else if (it.type == WORD) {
                  try {
                     cur[range ? 1 : 0] = Integer.parseInt(it.text);
                  } catch (NumberFormatException e) {
                     throw error(it.line, String.format(Intl.intl("Invalid index for %s."), name));
                  }
               } else {
                  throw error(it.line, String.format(Intl.intl("Invalid index for %s."), name));
               }
            }
            ranges.add(range ? cur : new int[] { cur[0], cur[0] });
            ixText.append(')');
            i++;
         }
         if (t.get(i).type != EQ) {
            throw error(t.get(i).line, String.format(Intl.intl("Expected '=' after %s."), name));
         }
         i++;

         // Values run up to the next field or the '/'; empty entries between commas stay null.
         List<String> vals = new ArrayList<>();
         // A comma with no value before it adds null: A=1,,3 gives 1, null, 3, and A=,2 gives
         // null, 2.
         boolean afterValue = false;
         while (t.get(i).type != SLASH && !startsField(t, i)) {
            Token v = t.get(i++);
            if (v.type == COMMA) {
               if (!afterValue) {
                  vals.add(null);
               }
               afterValue = false;
            } else if (v.type == WORD || v.type == STRING) {
               expand(v.text, vals);
               afterValue = true;
            } else {
               throw error(v.line, String.format(Intl.intl("Unexpected \"%1$s\" in the value of %2$s."), v.text, name));
            }
         }
         // Trailing empty entries are dropped, so A=1,2,, gives two values.
         while (!vals.isEmpty() && vals.get(vals.size() - 1) == null) {
            vals.remove(vals.size() - 1);
         }

         FDSRecordSpec.Field field = rec.getSpec().fields.get(name);
         if (field == null) {
            // Unknown fields keep their raw text, with empty entries as "", under the name plus
            // its index text, e.g. FOO(1:2).
            List<String> raw = new ArrayList<>(vals.size());
            for (String s : vals) {
               raw.add(s == null ? "" : s);
            }
            rec.addUnknownProp(name + ixText, raw);
            // Records of unknown type warn for none of their fields.
            if (knownType) {
               warn(rec, String.format(Intl.intl("Unknown field: %s"), name), Intl.intl("Keeping the field only where the object holds additional fields."));
            }
         } else {
            assign(rec, field, ranges, vals);
         }
      }
   }

   /** Adds a value, expanding a repeat such as 3*0.5 to three values; 1.5D3 is read as 1.5E3. */
   private static void expand(String text, List<String> vals) {
      // Only a whole number token with a D exponent is rewritten, so 1.5D3 becomes 1.5E3.
      if (text.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)[dD][+-]?\\d+")) {
         text = text.replaceAll("[dD]", "E");
      }
      int star = text.indexOf('*');
      // There is no repeat when '*' comes first, the text is quoted or the count isn't an integer;
      // the text is then one value. 3* gives three empty entries.
      if (star > 0 && text.charAt(0) != '\'' && text.charAt(0) != '"') {
         try {
            int n = Integer.parseInt(text.substring(0, star));
            String v = text.substring(star + 1);
            for (int k = 0; k < n; k++) {
               vals.add(v.isEmpty() ? null : v);
            }
            return;
         } catch (NumberFormatException e) {
            // not a repeat count
         }
      }
      vals.add(text);
   }

   @SuppressWarnings({ "rawtypes", "unchecked" })
   private void assign(FDSParseRecord rec, FDSRecordSpec.Field field, List<int[]> ranges, List<String> vals) {
      int[] dims = field.getDimensions();
      int[] offs = field.getIndexOffsets();
      boolean single = field instanceof FDSRecordSpec.SingleField;
      int n = dims.length;

      // Lower and upper index of the section that the values fill, in the field's own numbering.
      int[] lo = new int[n];
      int[] hi = new int[n];
      boolean section = false;
      for (int d = 0; d < n; d++) {
         // A single-valued field ignores any index given.
         int[] r = (ranges != null && !single && d < ranges.size()) ? ranges.get(d) : null;
         // Bounds are in the field's numbering: with offset 1 and size 3, an open range covers 1
         // to 3.
         lo[d] = (r == null || r[0] == Integer.MIN_VALUE) ? offs[d] : r[0];
         hi[d] = (r == null || r[1] == Integer.MIN_VALUE) ? offs[d] + dims[d] - 1 : r[1];
         // Any range or open bound makes a section; indices such as (2,1) name one element.
         if (r != null && (r[0] != r[1] || r[0] == Integer.MIN_VALUE)) {
            section = true;
         }
      }
      // The index count must match the dimensions, else the whole field is dropped.
      if (ranges != null && !single && ranges.size() != n) {
         warn(rec, String.format(Intl.intl("Wrong number of indices for %s."), field.name), Intl.intl("Ignoring field."));
         return;
      }
      // A single element designator starts there and runs on through the whole array.
      int[] end = new int[n];
      for (int d = 0; d < n; d++) {
         // With offset 1 and size 3, A(2)=5,6 sets elements 2 and 3, and a third value would be
         // too many.
         end[d] = section ? hi[d] : offs[d] + dims[d] - 1;
      }
      int[] first = lo.clone();
      // A section's values wrap within its own bounds: MATL_ID(1,1:2)=a,b fills (1,1) then (1,2).
      int[] base = section ? lo : offs;

      // Like a namelist read, an array keeps the default of the elements the values don't set.
      Object value = rec.get(field.name);
      if (value == null && !single) {
         value = field.newInitialValue();
      }
      int[] ix = first;
      int count = 0;
      for (String v : vals) {
         if (ix == null) {
            warn(rec, String.format(Intl.intl("Too many values for %s."), field.name), Intl.intl("Ignoring the extra values."));
            break;
         }
         // An empty entry leaves its element as it was but still uses up a position.
         if (v != null) {
            try {
               value = field.set(value, ix.clone(), v);
            } catch (ParseException | RuntimeException e) {
               warn(rec, String.format(Intl.intl("Invalid value for %1$s: %2$s"), field.name, v), Intl.intl("Ignoring value."));
            }
         }
         count++;
         ix = single ? null : next(ix, base, end);
      }
      // A field with no values, or a single field whose value failed, is not stored.
      if (value != null && count > 0) {
         rec.setValue(field.name, value);
      }
   }

   /** The next index in Fortran order (first index fastest) within [base, end], or null. */
   private static int[] next(int[] ix, int[] base, int[] end) {
      // Raises the first index; at its end the index resets to base and carries to the next. Past
      // the last element this returns null.
      int[] r = ix.clone();
      for (int d = 0; d < r.length; d++) {
         if (r[d] < end[d]) {
            r[d]++;
            return r;
         }
         r[d] = base[d];
      }
      return null;
   }

   private void warn(FDSParseRecord rec, String warning, String detail) {
      // Without a report, warnings are dropped.
      if (d_warnings != null) {
         d_warnings.addWarning(new FDSParseWarning(rec, warning, detail));
      }
   }
}
