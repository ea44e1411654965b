package eltabex.legacy_2012_1.domain.dependencies;

/**
 * How strongly an object of a 2012.1 model depends on another: a required dependency cannot be
 * deleted while in use, a weak one may be.
 */
public enum DLink
{
	/**
	 * REQUIRED outranks WEAK, and DepList never lowers a REQUIRED link to WEAK.
	 */
	REQUIRED, WEAK
}
