/* Stand-in for the thunderheadeng Swing toolkit: ColorMgr. */
package thunderheadeng.gui.colorscheme;

/** ColorMgr. */
public abstract class ColorMgr
{
}
