/* Stand-in for the thunderheadeng geometry kernel: a six-sided volume such as a view frustum. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

/**
 * A hexahedron given by eight corners in {@link AABox#getCorner} order (bit 0 the x side, bit 1
 * the y side, bit 2 the z side), e.g. a view frustum.
 */
public class Box3d
{
	private final Point3d[] d_corners;

	public Box3d(Point3d... corners)
	{
		d_corners = corners.clone();
	}

	/** Its six side planes, normals pointing out, in AABox face order. */
	public Plane3d[] getPlanes()
	{
		Point3d centre = Util3D.centroid(d_corners);
		int[][] faces = { { 0, 4, 6, 2 }, { 1, 3, 7, 5 }, { 0, 1, 5, 4 }, { 2, 6, 7, 3 }, { 0, 2, 3, 1 }, { 4, 5, 7, 6 } };
		Plane3d[] planes = new Plane3d[6];
		for (int i = 0; i < 6; i++) {
			Plane3d p = new Plane3d(true, d_corners[faces[i][0]], d_corners[faces[i][1]], d_corners[faces[i][2]], d_corners[faces[i][3]]);
			planes[i] = p.dot(centre) > 0 ? p.negate() : p;
		}
		return planes;
	}

	public ConvexHull toConvexHull()
	{
		return new ConvexHull(getPlanes());
	}
}
