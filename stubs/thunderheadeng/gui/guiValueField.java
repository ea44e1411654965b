/* Stand-in for the thunderheadeng Swing toolkit: what every value field offers. */
package thunderheadeng.gui;

/** A field that edits a value. */
public interface guiValueField
{
	boolean requestFocusInWindow();
}
