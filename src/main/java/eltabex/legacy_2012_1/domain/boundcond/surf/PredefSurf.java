package eltabex.legacy_2012_1.domain.boundcond.surf;

/** The surfaces FDS defines itself, which every 2012.1 model holds. */
public enum PredefSurf
{
	/**
	 * Constant names are compared with surface names, so renaming one changes which surfaces count
	 * as predefined.
	 */
	INERT, OPEN, MIRROR
}
