/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a filter by object class and geometry type. */
package thunderheadeng.scene3d.picking;

/** A filter by object class and geometry type. */
public class DefaultFilter implements IIsectFilter
{
}
