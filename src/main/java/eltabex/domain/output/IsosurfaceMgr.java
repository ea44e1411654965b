package eltabex.domain.output;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.quantity.IQuantity;

/**
 * The model's isosurface outputs (FDS ISOF).
 */
public class IsosurfaceMgr extends Composite<Isosurface> {
	static final long serialVersionUID = 1L;

	public IsosurfaceMgr() {
		this(Intl.intl("Isosurfaces"));
	}

	public IsosurfaceMgr(String name) {
		super(name, Isosurface.class);
	}

	/** The isosurface of quantity q, or null. */
	public Isosurface getIso(IQuantity q) {
		// The list is scanned in flatten order, and the first isosurface whose quantity equals q
		// wins.
		for (Isosurface iso : flatten())
			if (iso.getQuantity().equals(q))
				return iso;
		return null;
	}
}
