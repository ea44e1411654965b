/* Stand-in for the thunderheadeng Swing toolkit: Utils. */
package thunderheadeng.gui;

/** Utils. */
public final class Utils
{
}
