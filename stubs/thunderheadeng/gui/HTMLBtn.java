/* Stand-in for the thunderheadeng Swing toolkit: HTMLBtn. */
package thunderheadeng.gui;

/** HTMLBtn. */
public class HTMLBtn extends javax.swing.JButton
{
}
