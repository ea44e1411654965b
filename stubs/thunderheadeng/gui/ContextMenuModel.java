/* Stand-in for the thunderheadeng Swing toolkit: ContextMenuModel. */
package thunderheadeng.gui;

/** ContextMenuModel. */
public interface ContextMenuModel
{
}
