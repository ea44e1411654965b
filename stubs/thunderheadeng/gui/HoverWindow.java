/* Stand-in for the thunderheadeng Swing toolkit: HoverWindow. */
package thunderheadeng.gui;

/** HoverWindow. */
public class HoverWindow extends javax.swing.JWindow
{
}
