/* Stand-in for the thunderheadeng Swing toolkit: SelectableAction. */
package thunderheadeng.gui;

/** SelectableAction. */
public abstract class SelectableAction extends guiAction
{
}
