/* Stand-in for the thunderheadeng animation layer: the session in which tool functions animate. */
package thunderheadeng.animate;

/** An animation session run on the Swing event thread. */
public class SwingAnimSession implements IAnimSession
{
}
