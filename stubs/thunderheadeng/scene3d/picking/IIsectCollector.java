/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: collects ray picks. */
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.TaskProgress;

/**
 * Receives the points a ray pick finds on the objects it tests.
 */
public interface IIsectCollector
{
	TaskProgress getProgress();

	/** A vertex or edge point near the ray. */
	void addNonFace(Object obj, Point3d pt, GeomType type);

	/** A point of unbounded geometry (an axis, a snap grid) near the ray. */
	void addInfinite(Object obj, Point3d pt, GeomType type, IPrimitive prim);

	/** A point where the ray meets a face. */
	void addFace(Object obj, Point3d pt, Supplier<IFace> prim, Supplier<Vector3d> normal, IPrimProps props);
}
