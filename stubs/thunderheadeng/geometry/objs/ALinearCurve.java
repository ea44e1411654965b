/* Stand-in for the thunderheadeng geometry kernel: the common part of curves made of straight pieces. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** A linear curve given by its vertices; the parameter t spreads evenly over its pieces. */
public abstract class ALinearCurve extends APrimitive implements ILinearCurve, IManipulatable
{
	private static final long serialVersionUID = 1L;

	@Override
	protected int primType()
	{
		return CURVES;
	}

	@Override
	protected Point3d[] points()
	{
		Point3d[] p = new Point3d[getNumVerts()];
		for (int i = 0; i < p.length; i++)
			p[i] = getVert(i);
		return p;
	}

	private int numPieces()
	{
		int n = getNumVerts();
		return isClosed() ? n : n - 1;
	}

	private Point3d vertMod(int i)
	{
		return getVert(i % getNumVerts());
	}

	/** The point at t; beyond [0, 1] the end pieces are extended. */
	public Point3d evaluate(double t)
	{
		int n = numPieces();
		int i = (int) Math.max(0, Math.min(n - 1, Math.floor(t * n)));
		return Util3D.linePoint(vertMod(i), Util3D.vector(vertMod(i), vertMod(i + 1)), t * n - i);
	}

	@Override
	public Vector3d getTangent(double t, Orient orient, boolean normalize)
	{
		int n = numPieces();
		int i = (int) Math.max(0, Math.min(n - 1, Math.floor(t * n)));
		Vector3d v = Util3D.vector(vertMod(i), vertMod(i + 1));
		v.scale(orient == Orient.NEGATIVE ? -n : n);
		if (normalize)
			v.normalize();
		return v;
	}

	@Override
	public Mesh getSegments(double error)
	{
		int n = numPieces();
		int[] ix = new int[2 * Math.max(n, 0)];
		for (int i = 0; i < n; i++) {
			ix[2 * i] = i;
			ix[2 * i + 1] = (i + 1) % getNumVerts();
		}
		return new Mesh(points(), ix, (byte) 1);
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object tag, Point3d p1, Point3d p2,
		Vector3d dir, ITest<AABox> test)
	{
		pickEdges(collector, filter, tag, p1, dir, test, points(), isClosed(), GeomType.EDGE, GeomType.VERTEX);
	}

	/** Reports the vertices and edge points of a vertex chain that test finds near the ray. */
	static void pickEdges(IIsectCollector collector, IIsectFilter filter, Object tag, Point3d p1, Vector3d dir,
		ITest<AABox> test, Point3d[] pts, boolean closed, GeomType edgeType, GeomType vertType)
	{
		if (filter.acceptGeomType(tag, vertType))
			for (Point3d p : pts)
				if (near(test, p))
					collector.addNonFace(tag, p, vertType);
		if (filter.acceptGeomType(tag, edgeType)) {
			int n = closed ? pts.length : pts.length - 1;
			for (int i = 0; i < n; i++) {
				Point3d a = pts[i], b = pts[(i + 1) % pts.length], on = new Point3d();
				if (Inter3D.lineLineSegProximity(null, on, p1, dir, a, b, Util3D.vector(a, b)) && near(test, on))
					collector.addNonFace(tag, on, edgeType);
			}
		}
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles()
	{
		List<IHandle> hs = new ArrayList<>();
		for (int i = 0; i < getNumVerts(); i++)
			hs.add(new ILinearCurve.Handle(this, i));
		return hs;
	}

	@Override
	public boolean equals(Object o)
	{
		return o != null && o.getClass() == getClass()
			&& java.util.Arrays.equals(points(), ((ALinearCurve) o).points());
	}

	@Override
	public int hashCode()
	{
		return java.util.Arrays.hashCode(points());
	}
}
