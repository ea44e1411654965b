/* Stand-in for the thunderheadeng utility layer: predicates. */
package thunderheadeng.util;

/** Predicates. */
public final class Filters
{
}
