/* Stand-in for the thunderheadeng utility layer: cloning. */
package thunderheadeng.util;

/** Cloning. */
public interface ICloneRequired
{
}
