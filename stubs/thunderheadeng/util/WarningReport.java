/* Stand-in for the thunderheadeng utility layer: warnings collected while reading or converting. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The warnings of one operation, shown as a table: one column per info type, with a title each,
 * the rows ordered by one info type.
 */
public class WarningReport<W extends Warning> implements Serializable
{
    static final long serialVersionUID = 1L;

    private final Class<W> d_type;
    private final int[] d_infoTypes;
    private final String[] d_headers;
    private final int d_sortInfo;
    private final List<W> d_warnings = new ArrayList<>();

    /**
     * @param infoTypes the info types shown, in column order
     * @param headers   the column titles
     * @param sortInfo  the info type that orders the rows
     */
    public WarningReport(Class<W> type, int[] infoTypes, String[] headers, int sortInfo)
    {
        d_type = type;
        d_infoTypes = infoTypes.clone();
        d_headers = headers.clone();
        d_sortInfo = sortInfo;
    }

    public void addWarning(W w) { d_warnings.add(d_type.cast(w)); }

    public boolean isEmpty() { return d_warnings.isEmpty(); }

    /** The warnings, in the order added. */
    public List<W> getWarnings() { return Collections.unmodifiableList(d_warnings); }

    /** The info types shown, in column order. */
    public int[] getInfoTypes() { return d_infoTypes.clone(); }

    /** The column titles. */
    public String[] getHeaders() { return d_headers.clone(); }

    private static int compareInfo(String a, String b)
    {
        try
        {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        }
        catch (NumberFormatException e)
        {
            return a.compareTo(b);
        }
    }

    /**
     * The warnings as text, one per line ordered by the sort info (numbers by value), columns
     * separated by tabs, under a line of titles.
     */
    public String prepareReport()
    {
        List<W> sorted = new ArrayList<>(d_warnings);
        sorted.sort(Comparator.comparing(w -> String.valueOf(w.getWarningInfo(d_sortInfo)), WarningReport::compareInfo));
        StringBuilder sb = new StringBuilder(String.join("\t", d_headers)).append('\n');
        for (W w : sorted)
        {
            for (int i = 0; i < d_infoTypes.length; i++)
            {
                Object info = w.getWarningInfo(d_infoTypes[i]);
                sb.append(i > 0 ? "\t" : "").append(info == null ? "" : info);
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
