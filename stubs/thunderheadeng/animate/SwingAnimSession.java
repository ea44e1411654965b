/* Stand-in for the thunderheadeng animation layer: animation. */
package thunderheadeng.animate;

/** Animation. */
public class SwingAnimSession implements IAnimSession
{
}
