package eltabex.legacy_2012_1.domain;

/**
 * Finder of the surface patches of a 2012.1 model; a 2012.1 model only read for conversion
 * never searches them.
 */
public class GeomLocator
{
}
