package eltabex.legacy_2012_1.domain.boundcond.surf;

/** A surface that releases heat at a set rate (HRRPUA or MLRPUA) without solid layers. */
public class BurnerSurfDesc implements ISurfDesc
{
	/**
	 * Carries no data. getSurfDesc builds one for a rate without MATL_ID.
	 */
	static final long serialVersionUID = 1L;
}
