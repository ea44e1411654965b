/* Stand-in for the thunderheadeng Swing toolkit: the horizontal separator. */
package thunderheadeng.gui;

/** A horizontal separator line. */
public class guiSeparator extends javax.swing.JSeparator
{
}
