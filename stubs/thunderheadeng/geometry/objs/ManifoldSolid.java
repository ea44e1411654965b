/* Stand-in for the thunderheadeng geometry kernel: tells whether points lie inside a closed solid. */
package thunderheadeng.geometry.objs;

import java.util.List;
import java.util.Random;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.Containment;

/** The solid bounded by the faces of a geometry, for point tests. */
public class ManifoldSolid
{
	/** Where a point lies against the solid. */
	public enum PointClassify
	{
		INSIDE, OUTSIDE, ON
	}

	private final List<IPolygon> d_faces;
	private final Plane3d[] d_planes;
	private final AABox d_bounds;

	/**
	 * The solid of geom's faces; with checkClosed, geom must be closed (each polygon edge shared by
	 * two faces) or IllegalArgumentException is thrown.
	 */
	public ManifoldSolid(IGeom geom, boolean checkClosed)
	{
		d_faces = GeomUtil.explode(geom, IPolygon.class);
		d_planes = new Plane3d[d_faces.size()];
		for (int i = 0; i < d_planes.length; i++)
			d_planes[i] = d_faces.get(i).getPlane(true);
		d_bounds = geom.getBoundingBox(new AABox());
		if (checkClosed) {
			for (thunderheadeng.util.Pair<ICurve, List<IFace>> e : GeomUtil.getFaceOutlines(geom))
				if (e.v2.size() != 2)
					throw new IllegalArgumentException("Geometry is not closed.");
		}
	}

	/** Where p lies: ON within tol of a face, else INSIDE or OUTSIDE by counting the faces a ray from p crosses. */
	public PointClassify classify(Point3d p, double tol)
	{
		if (!d_bounds.contains(p, tol))
			return PointClassify.OUTSIDE;
		for (int i = 0; i < d_planes.length; i++)
			if (d_planes[i].distance(p) <= tol && d_faces.get(i).classify(d_faces.get(i).project(p), tol).positive)
				return PointClassify.ON;
		Random rnd = new Random(7);
		for (int attempt = 0; attempt < 8; attempt++) {
			Vector3d dir = new Vector3d(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian());
			int crossings = 0;
			boolean clean = true;
			for (int i = 0; i < d_planes.length && clean; i++) {
				double t = Inter3D.linePlaneIntersectionT(p, dir, d_planes[i], 1e-9);
				if (Double.isNaN(t) || t <= 0)
					continue;
				Containment c = d_faces.get(i).classify(Util3D.linePoint(p, dir, t), tol);
				if (c == Containment.INTERSECTS)
					clean = false;
				else if (c == Containment.INSIDE)
					crossings++;
			}
			if (clean)
				return crossings % 2 == 1 ? PointClassify.INSIDE : PointClassify.OUTSIDE;
		}
		return PointClassify.OUTSIDE;
	}
}
