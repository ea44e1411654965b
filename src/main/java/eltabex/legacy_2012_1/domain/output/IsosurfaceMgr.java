package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.Composite;

/** The isosurface outputs of a 2012.1 model. */
public class IsosurfaceMgr extends Composite<Isosurface>
{
	/**
	 * Kept at 1 so isosurface lists saved earlier still deserialize.
	 */
	static final long serialVersionUID = 1L;

	public IsosurfaceMgr()
	{
		super("Isosurfaces");
	}
}
