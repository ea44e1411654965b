/* Stand-in for the thunderheadeng utility layer: predicates. */
package thunderheadeng.util;

/** Predicates. */
public class TypeFilter implements java.util.function.Predicate<Object>
{
}
