/* Stand-in for the thunderheadeng Swing toolkit: AbstractDnDTree. */
package thunderheadeng.gui;

/** AbstractDnDTree. */
public abstract class AbstractDnDTree extends javax.swing.JTree
{
}
