/* Stand-in for the thunderheadeng geometry kernel: the common part of faces, curves and points. */
package thunderheadeng.geometry.objs;

import java.util.Collection;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;

/** A primitive of one type ({@link IGeom#FACES}, {@link IGeom#CURVES} or {@link IGeom#POINTS}) given by its points. */
public abstract class APrimitive implements IPrimitive
{
	private static final long serialVersionUID = 1L;

	/** The primitive's type bit. */
	protected abstract int primType();

	/** The points that span the primitive. */
	protected abstract Point3d[] points();

	@Override
	public IGeom optimize(IPointOptimizer optimizer)
	{
		return this;
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		box.add(points());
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
		return (types & primType()) != 0 ? 1 : 0;
	}

	@Override
	public boolean canExplode()
	{
		return false;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> result)
	{
		return result;
	}

	protected GeomType geomType()
	{
		return primType() == FACES ? GeomType.FACE : primType() == CURVES ? GeomType.EDGE : GeomType.VERTEX;
	}

	/** Added when the hull holds a point of this primitive, or holds its whole box. */
	@Override
	public void pickBox(Object tag, IIsectFilter filter, ConvexHull hull, IBoxCollector collector)
		throws CancelledException
	{
		GeomType type = geomType();
		if (!filter.acceptGeomType(tag, type))
			return;
		Containment c = hull.test(getBoundingBox(new AABox()));
		boolean hit = c == Containment.INSIDE;
		if (c == Containment.INTERSECTS)
			for (Point3d p : points())
				hit |= hull.contains(p, 1e-9);
		if (hit)
			collector.add(tag, type);
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
	{
		Containment c = test.test(getBoundingBox(new AABox()));
		if (c != Containment.OUTSIDE)
			result.mark(this, c);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		result.mark(this, Containment.INSIDE);
	}

	/** True when test accepts p as near the pick ray. */
	protected static boolean near(ITest<AABox> test, Point3d p)
	{
		return test != null && test.test(new AABox(p)) != Containment.OUTSIDE;
	}
}
