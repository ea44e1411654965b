/* Stand-in for the thunderheadeng Swing toolkit: WizardDlg. */
package thunderheadeng.gui.wizard;

/** WizardDlg. */
public class WizardDlg<T> extends thunderheadeng.gui.guiDialog
{
}
