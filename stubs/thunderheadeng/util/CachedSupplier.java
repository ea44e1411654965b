/* Stand-in for the thunderheadeng utility layer: lazy values. */
package thunderheadeng.util;

/** Lazy values. */
public class CachedSupplier<T> implements java.util.function.Supplier<T>
{
}
