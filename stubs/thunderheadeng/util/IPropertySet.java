/* Stand-in for the thunderheadeng utility layer: typed property sets. */
package thunderheadeng.util;

/** Typed property sets. */
public interface IPropertySet
{
}
