/* Stand-in for the thunderheadeng Swing toolkit: the event of a change of colours. */
package thunderheadeng.gui.colorscheme;

/** Tells that the colours of a {@link ColorMgr} changed. */
public class ColorChangedEvent extends java.util.EventObject
{
	public ColorChangedEvent(ColorMgr source)
	{
		super(source);
	}
}
