/* Stand-in for the thunderheadeng Swing toolkit: ContextMenuListener. */
package thunderheadeng.gui;

/** ContextMenuListener. */
public class ContextMenuListener extends java.awt.event.MouseAdapter
{
}
