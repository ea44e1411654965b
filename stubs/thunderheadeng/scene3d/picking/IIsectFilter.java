/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a filter of picks. */
package thunderheadeng.scene3d.picking;

/**
 * Chooses which objects, kinds of geometry and hits a pick keeps.
 */
public interface IIsectFilter
{
	boolean acceptPickObjType(Class type);

	boolean acceptPickObject(Object obj);

	boolean acceptGeomType(Object obj, GeomType type);

	boolean acceptIntersection(IsectInfo isect);
}
