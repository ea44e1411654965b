/* Stand-in for the thunderheadeng Swing toolkit: WarningDlg. */
package thunderheadeng.gui;

/** WarningDlg. */
public class WarningDlg extends guiDialog
{
}
