/* Stand-in for the thunderheadeng utility layer: typed property sets. */
package thunderheadeng.util;

/** Typed property sets. */
public class PropertySet implements IPropertySet, java.io.Serializable
{
}
