/* Stand-in for the thunderheadeng utility layer: warnings collected while reading a file. */
package thunderheadeng.util;

/** A problem found on a line of a file. Info 2 is the line number. */
public class FileWarning extends Warning
{
    static final long serialVersionUID = 1L;

    private final int d_line;

    public FileWarning(int line, String warning, String actionTaken)
    {
        super(warning, actionTaken);
        d_line = line;
    }

    @Override
    public Object getWarningInfo(int type) { return type == 2 ? Integer.valueOf(d_line) : super.getWarningInfo(type); }
}
