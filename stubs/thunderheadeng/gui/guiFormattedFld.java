/* Stand-in for the thunderheadeng Swing toolkit: guiFormattedFld. */
package thunderheadeng.gui;

/** guiFormattedFld. */
public class guiFormattedFld extends javax.swing.JFormattedTextField
{
}
