/* Stand-in for the thunderheadeng Swing toolkit: ColorHistory. */
package thunderheadeng.gui.colorscheme;

/** ColorHistory. */
public final class ColorHistory
{
}
