/* Stand-in for the thunderheadeng Swing toolkit: ColorScheme. */
package thunderheadeng.gui.colorscheme;

/** ColorScheme. */
public class ColorScheme
{
}
