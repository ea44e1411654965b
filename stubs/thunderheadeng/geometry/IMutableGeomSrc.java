/* Stand-in for the thunderheadeng geometry kernel: an object whose geometry can be edited */
package thunderheadeng.geometry;

/** An object whose geometry can be edited. */
public interface IMutableGeomSrc
{
}
