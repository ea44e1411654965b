/* Stand-in for the thunderheadeng Swing toolkit: listener of colour changes. */
package thunderheadeng.gui.colorscheme;

/** Hears when the current colours change. */
public interface ColorChangedListener extends java.util.EventListener
{
	void colorChanged(ColorChangedEvent event);
}
