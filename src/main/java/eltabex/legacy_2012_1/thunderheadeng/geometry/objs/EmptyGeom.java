/*
 * Stands for 2012.1 geometry with no content as a serializable singleton. It converts to the
 * current empty geometry, leaves bounding boxes as they are, counts no primitives, never explodes
 * or picks, and reports nothing to searches. Transform and optimize return it unchanged.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.io.ObjectStreamException;
import java.util.Collection;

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
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/** 2012.1 geometry with nothing in it. */
public final class EmptyGeom implements IGeom
{
	static final long serialVersionUID = 1L;

	public static final EmptyGeom INSTANCE = new EmptyGeom();

	private EmptyGeom()
	{
	}

	/**
	 * Deserialization returns the shared instance, so a read-back empty geometry is still
	 * identical to INSTANCE.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		return INSTANCE;
	}

	@Override
	public Object fromLegacy(LegacyDictionary_2012_1 dict)
	{
		return thunderheadeng.geometry.objs.EmptyGeom.INSTANCE;
	}

	@Override
	public IGeom optimize(IPointOptimizer optimizer)
	{
		return this;
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		// The box is returned untouched, so a group's bounds are not grown by empty members.
		return box;
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public IGeom transform(Matrix4d xform, XformOp op)
	{
		return this;
	}

	@Override
	public boolean isAxisAlignedBlock(Matrix4d xform)
	{
		return false;
	}

	@Override
	public boolean isShell()
	{
		// Empty geometry bounds no solid, which matches GeomGroup treating an empty group as a
		// shell.
		return true;
	}

	@Override
	public boolean canExplode()
	{
		return false;
	}

	@Override
	public int getNumPrims(int recursionsLeft)
	{
		return 0;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> set)
	{
		// Nothing is added; the caller's set comes back as it was.
		return set;
	}

	@Override
	public boolean intersectsBox(Object tag, IIsectFilter filter, ConvexHull box)
	{
		return false;
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object tag, Point3d p1, Point3d p2, Vector3d dir,
		ITest<AABox> test)
	{
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
	{
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
	}
}
