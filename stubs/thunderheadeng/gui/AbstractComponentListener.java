/* Stand-in for the thunderheadeng Swing toolkit: AbstractComponentListener. */
package thunderheadeng.gui;

/** AbstractComponentListener. */
public abstract class AbstractComponentListener implements java.awt.event.ComponentListener
{
}
