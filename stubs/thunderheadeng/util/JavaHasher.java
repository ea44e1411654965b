/* Stand-in for the thunderheadeng utility layer: hashing. */
package thunderheadeng.util;

/** Hashing. */
public class JavaHasher<T>
{
}
