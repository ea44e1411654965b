/* Stand-in for the thunderheadeng utility layer: typed preferences. */
package thunderheadeng.util;

/** Typed preferences. */
public class TypedProp<T>
{
}
