/* Stand-in for the thunderheadeng Swing toolkit: the modified-flag contract of editors. */
package thunderheadeng.gui;

/** Something the user can edit, remembering whether it was changed since the flag was cleared. */
public interface Modifiable
{
	boolean isModified();

	void setModified(boolean modified);
}
