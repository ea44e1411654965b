/*
 * Adapts a 2012.1 primitive to the current geometry library. Each subclass supplies current(), a
 * current primitive of the same shape. Bounds, degrees of freedom, the block and shell tests, box
 * intersection and ray picking all delegate to that primitive. Picks are rewrapped so the legacy
 * collector receives this primitive rather than the current one. A primitive is its own only part:
 * it never explodes, counts as one primitive, and searches mark it by its own bounding box.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.Collection;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectCollector;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.transform.MatrixXform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.util.CancelledException;

/**
 * Base of the primitives of 2012.1 geometry: bounds, picks and searches are computed on the current
 * primitive of the same shape, and reported with this one.
 */
public abstract class APrimitive implements IPrimitive
{
	static final long serialVersionUID = 1L;

	/** @return the current primitive of the same shape */
	protected abstract thunderheadeng.geometry.objs.IGeom current();

	@Override
	public Object fromLegacy(LegacyDictionary_2012_1 dict)
	{
		// Subclasses build a new current primitive on every call, so each delegating method below
		// works on a fresh object.
		return current();
	}

	@Override
	public IGeom optimize(IPointOptimizer optimizer)
	{
		return this;
	}

	@Override
	public IGeom transform(Matrix4d xform, XformOp op)
	{
		// The op is ignored; every transform goes through the subclass's one-argument transform.
		return transform(xform);
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		return current().getBoundingBox(box);
	}

	@Override
	public IDOF getDOF()
	{
		return current().getDOF();
	}

	@Override
	public boolean isAxisAlignedBlock(Matrix4d xform)
	{
		// The current API takes a TransformInfo, so the matrix is wrapped; a null matrix stays
		// null, meaning no transform.
		return current().isAxisAlignedBlock(xform == null ? null : new TransformInfo(new MatrixXform(xform)));
	}

	@Override
	public boolean isShell()
	{
		return current().isShell();
	}

	@Override
	public boolean canExplode()
	{
		return false;
	}

	@Override
	public int getNumPrims(int recursionsLeft)
	{
		return 1;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> set)
	{
		set.add(this);
		return set;
	}

	@Override
	public boolean intersectsBox(Object tag, IIsectFilter filter, ConvexHull box)
	{
		// A one-element array lets the lambda set the flag; any pick reported inside the box makes
		// the result true.
		boolean[] hit = { false };
		try {
			current().pickBox(tag, filter, box, (t, type) -> hit[0] = true);
		} catch (CancelledException e) {
			// the collector never cancels
		}
		return hit[0];
	}

	@Override
	public void pickPoints(final IIsectCollector isects, IIsectFilter filter, Object tag, Point3d p1, Point3d p2,
		Vector3d dir, ITest<AABox> test)
	{
		// Adapts current hits to the legacy collector: every hit is reported against this legacy
		// primitive, face hits drop their face and normal suppliers and become GeomType.FACE, and
		// infinite hits drop the current primitive.
		current().pickPoints(new thunderheadeng.geometry.objs.IIsectCollector() {
			@Override
			public void addNonFace(Object t, Point3d pt, GeomType type)
			{
				isects.add(t, pt, type, APrimitive.this);
			}

			@Override
			public void addFace(Object t, Point3d pt, Supplier<thunderheadeng.geometry.objs.IFace> face,
				Supplier<Vector3d> normal)
			{
				isects.add(t, pt, GeomType.FACE, APrimitive.this);
			}

			@Override
			public void addInfinite(Object t, Point3d pt, GeomType type, thunderheadeng.geometry.objs.IPrimitive prim)
			{
				isects.addInfinite(t, pt, type, APrimitive.this);
			}
		}, filter, tag, p1, p2, dir, test);
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
	{
		// The bounds are grown from an empty box; the primitive is marked only on a positive
		// containment, and that containment is passed on so the result can tell inside from
		// across.
		Containment c = test.test(getBoundingBox(new AABox()));
		if (c.positive)
			result.mark(this, c);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		// Marks without testing, as the whole primitive is taken to lie inside.
		result.mark(this, Containment.INSIDE);
	}
}
