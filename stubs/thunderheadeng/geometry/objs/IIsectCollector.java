/* Stand-in for the thunderheadeng geometry kernel: receives where a pick ray hits geometry. */
package thunderheadeng.geometry.objs;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.picking.GeomType;

/** Receives the hits of a pick ray; tag is the object that was picked. */
public interface IIsectCollector
{
	/** A hit on a vertex or an edge. */
	void addNonFace(Object tag, Point3d pt, GeomType type);

	/** A hit inside a face; the face and its normal are computed on request. */
	void addFace(Object tag, Point3d pt, Supplier<IFace> face, Supplier<Vector3d> normal);

	/** A hit on something without extent (an axis, a grid plane), valid at any pick tolerance. */
	void addInfinite(Object tag, Point3d pt, GeomType type, IPrimitive prim);
}
