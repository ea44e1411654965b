/* Stand-in for the thunderheadeng Swing toolkit: ResizableTableModel. */
package thunderheadeng.gui.table;

/** ResizableTableModel. */
public interface ResizableTableModel
{
}
