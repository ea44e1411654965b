/* Stand-in for the thunderheadeng geometry kernel: the common part of composite geometry. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;

/** Geometry made of parts: everything but {@link #explode} and {@link #transform} works on the parts. */
public abstract class AGeom implements IGeom
{
	private static final long serialVersionUID = 1L;

	/** The parts of this geometry. */
	protected List<IGeom> parts()
	{
		return (List<IGeom>) explode(new ArrayList<>());
	}

	@Override
	public IGeom optimize(IPointOptimizer optimizer)
	{
		return this;
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		for (IGeom g : parts())
			g.getBoundingBox(box);
		return box;
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo xform)
	{
		return false;
	}

	@Override
	public boolean isShell()
	{
		return true;
	}

	@Override
	public int getNumPrims(int types)
	{
		int n = 0;
		for (IGeom g : parts())
			n += g.getNumPrims(types);
		return n;
	}

	@Override
	public boolean canExplode()
	{
		return true;
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object tag, Point3d p1, Point3d p2,
		Vector3d dir, ITest<AABox> test)
	{
		for (IGeom g : parts())
			g.pickPoints(collector, filter, tag, p1, p2, dir, test);
	}

	@Override
	public void pickBox(Object tag, IIsectFilter filter, ConvexHull hull, IBoxCollector collector)
		throws CancelledException
	{
		for (IGeom g : parts())
			g.pickBox(tag, filter, hull, collector);
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
	{
		for (IGeom g : parts())
			g.find(test, result);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		for (IGeom g : parts())
			g.getAll(result);
	}

	/** The parts, each moved by xform. */
	protected List<IGeom> transformParts(TransformInfo xform)
	{
		List<IGeom> out = new ArrayList<>();
		for (IGeom g : parts())
			out.add(g.transform(xform, 0));
		return out;
	}
}
