/* Stand-in for the thunderheadeng Swing toolkit: SimpleColorChooser. */
package thunderheadeng.gui.colorscheme;

/** SimpleColorChooser. */
public class SimpleColorChooser extends thunderheadeng.gui.guiDialog
{
}
