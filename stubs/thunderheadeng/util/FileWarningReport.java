/* Stand-in for the thunderheadeng utility layer: warnings collected while reading a file. */
package thunderheadeng.util;

/** The warnings of one file, listed by line. */
public class FileWarningReport extends WarningReport<FileWarning>
{
    static final long serialVersionUID = 1L;

    public FileWarningReport()
    {
        super(FileWarning.class, new int[] { 2, 0, 1 }, new String[] { "Line", "Warning", "Action" }, 2);
    }
}
