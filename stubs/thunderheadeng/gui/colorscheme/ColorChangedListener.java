/* Stand-in for the thunderheadeng Swing toolkit: ColorChangedListener. */
package thunderheadeng.gui.colorscheme;

/** ColorChangedListener. */
public interface ColorChangedListener extends java.util.EventListener
{
}
