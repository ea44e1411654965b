/* Stand-in for the thunderheadeng Swing toolkit: guiTableEditor. */
package thunderheadeng.gui.table;

/** guiTableEditor. */
public class guiTableEditor extends thunderheadeng.gui.guiPanel
{
}
