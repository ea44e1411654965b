/* Stand-in for the thunderheadeng utility layer: splitting lines of separated values. */
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;

/** Splits a line into fields at separator characters, honouring quotes. */
public final class CSVLineParser
{
    private CSVLineParser() {}

    /**
     * The fields of the line, trimmed, with quotes removed. A run of separators counts as one,
     * unless it holds more than one non-blank separator (then the fields between are empty).
     * @param seps   the separator characters
     * @param quotes pairs of opening and closing quote characters (a last single one does both)
     */
    public static List<String> parse(String line, String seps, String quotes)
    {
        List<String> fields = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        char close = 0;
        boolean inQuote = false, pendingHard = false, started = false;
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            if (inQuote)
            {
                if (c == close)
                    inQuote = false;
                else
                    cur.append(c);
                continue;
            }
            int q = quotes.indexOf(c);
            if (q >= 0 && q % 2 == 0)
            {
                inQuote = true;
                close = q + 1 < quotes.length() ? quotes.charAt(q + 1) : c;
                started = true;
            }
            else if (seps.indexOf(c) >= 0)
            {
                boolean hard = !Character.isWhitespace(c);
                if (started)
                {
                    fields.add(cur.toString().trim());
                    cur.setLength(0);
                    started = false;
                    pendingHard = hard;
                }
                else if (hard)
                {
                    if (pendingHard || fields.isEmpty())
                        fields.add("");
                    pendingHard = true;
                }
            }
            else
            {
                if (!Character.isWhitespace(c) || started)
                    started = true;
                cur.append(c);
            }
        }
        if (started || pendingHard)
            fields.add(cur.toString().trim());
        return fields;
    }
}
