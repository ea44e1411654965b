/*
 * Wraps one plane used to clip a view. Equality and equivalence compare the wrapped planes, and
 * setPlane fires a change event only when the new plane differs.
 */
package eltabex.domain.view;

import eltabex.domain.APyroObject;
import eltabex.domain.geom.plane.IPlane;

public class ClipPlane extends APyroObject {
	static final long serialVersionUID = 1;

	private IPlane d_plane;
	
	public ClipPlane(IPlane plane) {
		d_plane = plane;
	}
	
	@Override
	public boolean equals(Object o) {
		return o==this || o instanceof ClipPlane && ((ClipPlane)o).d_plane.equals(d_plane);
	}
	
	// === property access
	
	public IPlane getPlane() {
		return d_plane;
	}
	
	public void setPlane(IPlane plane) {
		// Requires the current plane to be non-null.
		if (d_plane.equals(plane)) return;
		d_plane = plane;
		changedEvt();
	}
	
	@Override
	public boolean isEquiv(Object obj) {
		return equals(obj);
	}

}
