/* Stand-in for the thunderheadeng Swing toolkit: Graph. */
package thunderheadeng.gui;

/** Graph. */
public class Graph extends javax.swing.JPanel
{
}
