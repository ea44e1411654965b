package eltabex.legacy_2012_1.domain;

/** A named object of a 2012.1 model. */
public interface INamed extends IPyroObject
{
	/**
	 * Composite.get matches members on this value with equals.
	 */
	String getName();
}
