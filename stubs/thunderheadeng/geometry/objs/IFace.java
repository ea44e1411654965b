/* Stand-in for the thunderheadeng geometry kernel: a face. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;

/** A face: a bounded piece of surface. */
public interface IFace extends IPrimitive
{
	@Override
	IFace transform(TransformInfo xform, int hints);

	/** Triangles covering the face, within error of its true shape. */
	Mesh triangulate(double error);

	/** The point of the face's surface nearest p. */
	Point3d project(Point3d p);

	/** How p, on the face's surface, lies against the face: INSIDE, INTERSECTS (on an edge within tol) or OUTSIDE. */
	Containment classify(Point3d p, double tol);
}
