/* Stand-in for the thunderheadeng animation layer: the session in which tool functions animate. */
package thunderheadeng.animate;

/** An animation session, handed to the tool functions that animate within it. */
public interface IAnimSession
{
}
