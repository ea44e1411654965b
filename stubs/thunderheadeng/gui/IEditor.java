/* Stand-in for the thunderheadeng Swing toolkit: an editor of one kind of object. */
package thunderheadeng.gui;

import java.util.Observer;

/**
 * Editor of objects of type T shown in a panel: loads an object, shows a preview copy, and writes
 * the edits back. Observers hear of every edit.
 */
public interface IEditor<T>
{
	/** The panel that shows the editor. */
	guiPanel getEditorPanel();

	/** Loads obj into the editor. */
	void init(T obj);

	/** The object as it would be with the current edits, for a preview. */
	T preview(T obj);

	/** Writes the edits into obj and returns it. */
	T commit(T obj);

	boolean isModified();

	void addObserver(Observer o);

	void removeObserver(Observer o);
}
