/* Stand-in for the thunderheadeng Swing toolkit: undoing a temporary removal of listeners. */
package thunderheadeng.gui;

/** Holds listeners taken off a component and puts them back. */
public interface IListenerStripper
{
	/** Puts the removed listeners back. */
	void restore();
}
