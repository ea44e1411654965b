/* Stand-in for the thunderheadeng geometry kernel: a curve. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Vector3d;

/** A curve; its parameter runs from 0 at the start to 1 at the end. */
public interface ICurve extends IPrimitive
{
	/** Which way along the curve. */
	enum Orient
	{
		POSITIVE, NEGATIVE
	}

	boolean isClosed();

	/** The curve as line pieces within error: a line mesh, indices taken in pairs. */
	Mesh getSegments(double error);

	/** The tangent at t in the given direction; unit when normalize is set, else d(point)/dt. */
	Vector3d getTangent(double t, Orient orient, boolean normalize);
}
