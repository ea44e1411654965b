/* Stand-in for the thunderheadeng Swing toolkit: guiTableUtil. */
package thunderheadeng.gui.table;

/** guiTableUtil. */
public final class guiTableUtil
{
}
