/* Stand-in for the thunderheadeng geometry kernel: a flat polygon with holes. */
package thunderheadeng.geometry.objs;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * A flat polygon: loop 0 is the outline, counter-clockwise about the normal; further loops are
 * holes, wound the other way.
 */
public interface IPolygon extends IPlanarFace
{
	@Override
	IPolygon transform(TransformInfo xform, int hints);

	int getNumLoops();

	int getNumPoints(int loop);

	Point3d getPoint(int loop, int index);

	/** The unit normal of the front: following the outline's winding when ccw, against it otherwise. */
	Vector3d getNormal(boolean ccw);

	/** The normal of the counter-clockwise side. */
	default Vector3d getNormal()
	{
		return getNormal(true);
	}

	/** Adds the polygon's edges, as line segments, to out. */
	void getBoundary(List<? super ICurve> out);
}
