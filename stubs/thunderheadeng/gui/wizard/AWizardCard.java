/* Stand-in for the thunderheadeng Swing toolkit: one page of a wizard. */
package thunderheadeng.gui.wizard;

import thunderheadeng.gui.guiPanel;

/**
 * One page of a {@link WizardDlg} working on the wizard's data T: it shows the data when it
 * becomes the page, stores its entries when the user goes on, and names the page that follows.
 */
public abstract class AWizardCard<T> extends guiPanel
{
	private final String d_title;

	protected AWizardCard(String title)
	{
		d_title = title;
	}

	/** The page's title, shown above it. */
	public String getTitle()
	{
		return d_title;
	}

	/** Shows data; called each time the page becomes the current one. */
	public abstract void load(T data);

	/** Stores the page's entries into data; @return false to stay on the page (for example, bad entries) */
	public abstract boolean save(T data);

	/** The page that follows this one for data, or null if this is the last. */
	public abstract AWizardCard<T> getNext(T data);
}
