/* Stand-in for the thunderheadeng utility layer: warnings. */
package thunderheadeng.util;

/** Warnings. */
public class FileWarningReport extends WarningReport<FileWarning>
{
}
