package eltabex.legacy_2006_2.domain;

import java.awt.Color;

/** A geometric object of a 2006.2 model (obstruction, hole, vent, wall...) with materials on its faces. */
public interface FDSObject extends IFDSRenderable, IPyroObject
{
	String getName();

	Color getColor();

	boolean isVisible();

	int getNumFaces();

	Material getMaterial(int face);

	void setMaterial(int face, Material material);

	/** @return the one material of all faces, null if they differ */
	Material getMaterial();

	void setMaterial(Material material);

	/**
	 * Tells whether all faces share one material; getMaterial() returns null when they do not.
	 */
	boolean isUniformMaterial();
}
