/* Stand-in for the thunderheadeng Swing toolkit: ColorChangedEvent. */
package thunderheadeng.gui.colorscheme;

/** ColorChangedEvent. */
public class ColorChangedEvent extends java.util.EventObject
{
}
