/* Stand-in for the thunderheadeng Swing toolkit: listener of guiDialog buttons. */
package thunderheadeng.gui;

/** Told which standard button of a {@link guiDialog} was pressed. */
public interface DlgListener
{
	void okPressed();

	void applyPressed();

	void resetPressed();

	void cancelPressed();

	void closePressed();

	void helpPressed();
}
