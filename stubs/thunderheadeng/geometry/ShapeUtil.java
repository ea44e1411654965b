/* Stand-in for the thunderheadeng geometry kernel: 2D shape helpers */
package thunderheadeng.geometry;

/** 2D shape helpers. */
public final class ShapeUtil
{
}
