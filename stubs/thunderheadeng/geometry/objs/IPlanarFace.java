/* Stand-in for the thunderheadeng geometry kernel: a flat face. */
package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.Plane3d;

/** A flat face. */
public interface IPlanarFace extends IFace
{
	/** The face's plane, its normal following the winding; unit when normalize is set. */
	Plane3d getPlane(boolean normalize);
}
