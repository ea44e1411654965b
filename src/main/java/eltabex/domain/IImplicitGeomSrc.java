package eltabex.domain;

/**
 * A geometry source whose shape follows from other records (an HVAC duct from its nodes) rather
 * than being drawn and transformed directly.
 */
public interface IImplicitGeomSrc extends IPyroGeomSrc {
}
