/* Stand-in for the thunderheadeng Swing toolkit: DecoratedIcon. */
package thunderheadeng.gui;

/** DecoratedIcon. */
public class DecoratedIcon extends javax.swing.ImageIcon
{
}
