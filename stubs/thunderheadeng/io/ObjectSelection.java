/* Stand-in for the thunderheadeng file layer: clipboard transfer. */
package thunderheadeng.io;

/** Clipboard transfer. */
public class ObjectSelection implements java.awt.datatransfer.Transferable
{
}
