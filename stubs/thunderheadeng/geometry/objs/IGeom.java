/* Stand-in for the thunderheadeng geometry kernel: the geometry object every model shape is made of. */
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;

/**
 * A piece of geometry. Its primitives are faces, curves and points; methods that take a primitive
 * type mask use {@link #FACES}, {@link #CURVES} and {@link #POINTS}.
 */
public interface IGeom extends Serializable
{
	int FACES = 1;
	int CURVES = 2;
	int POINTS = 4;

	/** This geometry sharing its points through optimizer (this when nothing changes). */
	IGeom optimize(IPointOptimizer optimizer);

	/** This geometry moved by xform (this for the identity); hints are reserved and may be 0. */
	IGeom transform(TransformInfo xform, int hints);

	/** Grows box to hold this geometry; returns box. */
	AABox getBoundingBox(AABox box);

	IDOF getDOF();

	/** True when this geometry, moved by xform (null for none), is an axis-aligned block. */
	boolean isAxisAlignedBlock(TransformInfo xform);

	/** True unless this geometry bounds a solid volume. */
	boolean isShell();

	/** The number of primitives of the types in the mask. */
	int getNumPrims(int types);

	boolean canExplode();

	/** Adds the parts this geometry is made of to result; returns result. */
	Collection<IGeom> explode(Collection<IGeom> result);

	/**
	 * Reports to collector where the ray from p1 to p2 (unit direction dir) hits this geometry;
	 * vertices and edges count when test accepts their location.
	 */
	void pickPoints(IIsectCollector collector, IIsectFilter filter, Object tag, Point3d p1, Point3d p2, Vector3d dir,
		ITest<AABox> test);

	/** Reports to collector the primitives of this geometry inside or across hull. */
	void pickBox(Object tag, IIsectFilter filter, ConvexHull hull, IBoxCollector collector) throws CancelledException;

	/** Marks each primitive whose bounds test accepts. */
	void find(ITest<AABox> test, IResult<? super IPrimitive> result);

	/** Marks every primitive as inside. */
	void getAll(IResult<? super IPrimitive> result);
}
