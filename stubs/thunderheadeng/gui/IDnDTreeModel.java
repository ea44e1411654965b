/* Stand-in for the thunderheadeng Swing toolkit: IDnDTreeModel. */
package thunderheadeng.gui;

/** IDnDTreeModel. */
public interface IDnDTreeModel extends javax.swing.tree.TreeModel
{
}
