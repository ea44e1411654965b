/* Stand-in for the thunderheadeng utility layer: cloning. */
package thunderheadeng.util;

/** Marks objects that must be cloned, not shared, when their owner is copied. */
public interface ICloneRequired extends Cloneable
{
}
