package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * A piece of geometry of a 2012.1 model, placed by 4x4 matrices; it converts to the current
 * geometry of the same shape.
 */
public interface IGeom extends Serializable, ILegacy_2012_1
{
	/** Why geometry is transformed. */
	enum XformOp
	{
		/** Its transform is pushed down into the geometry (baked). */
		EXPLODED
	}

	/** This geometry sharing its points through optimizer (this when nothing changes). */
	IGeom optimize(IPointOptimizer optimizer);

	/** Grows box to hold this geometry; returns box. */
	AABox getBoundingBox(AABox box);

	IDOF getDOF();

	/**
	 * This geometry moved by xform; op tells why it is moved.
	 */
	IGeom transform(Matrix4d xform, XformOp op);

	/** True when this geometry, moved by xform (null for none), is an axis-aligned block. */
	boolean isAxisAlignedBlock(Matrix4d xform);

	/** True unless this geometry bounds a solid volume. */
	boolean isShell();

	/**
	 * Whether explode can break this geometry into parts; a group always can.
	 */
	boolean canExplode();

	/** The number of primitives, looking that many levels into groups. */
	int getNumPrims(int recursionsLeft);

	/** Adds the parts this geometry is made of to set; returns set. */
	Collection<IGeom> explode(Collection<IGeom> set);

	/** Whether any primitive accepted by filter lies inside or across box. */
	boolean intersectsBox(Object tag, IIsectFilter filter, ConvexHull box);

	/** Reports where the ray from p1 to p2 (unit direction dir) hits this geometry. */
	void pickPoints(IIsectCollector isects, IIsectFilter filter, Object tag, Point3d p1, Point3d p2, Vector3d dir,
		ITest<AABox> test);

	/** Marks each primitive whose bounds test accepts. */
	void find(ITest<AABox> test, IResult<? super IPrimitive> result);

	/** Marks every primitive as inside. */
	void getAll(IResult<? super IPrimitive> result);
}
