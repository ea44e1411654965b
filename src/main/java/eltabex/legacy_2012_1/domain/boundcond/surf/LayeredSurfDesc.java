package eltabex.legacy_2012_1.domain.boundcond.surf;

/** A surface of solid material layers (MATL_ID), burning by the given reaction, if any. */
public class LayeredSurfDesc implements ISurfDesc
{
	static final long serialVersionUID = 1L;

	/** How the surface burns; null if it does not. */
	public final Fuel.IReac d_iReac;

	public LayeredSurfDesc(Fuel.IReac iReac)
	{
		// Surface.getSurfDesc passes a ManualReac when HRRPUA or MLRPUA is present.
		d_iReac = iReac;
	}
}
