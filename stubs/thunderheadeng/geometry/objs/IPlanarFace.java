/* Stand-in for the thunderheadeng geometry kernel: a flat face. */
package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.Plane3d;

/** A flat face. */
public interface IPlanarFace extends IFace
{
	/** The face's plane, with the unit normal of the front: following the winding when ccw, against it otherwise. */
	Plane3d getPlane(boolean ccw);
}
