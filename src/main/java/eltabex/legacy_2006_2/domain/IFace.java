package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.geom.Geometry;

/** A face of a geometric object of a 2006.2 model, with its material. */
public interface IFace
{
	Material getMaterial();

	void setMaterial(Material material);

	String getName();

	/** Adds the face's drawing. */
	void getGeometry(Geometry geom);

	/** @return the corners of the face, null if the object gives them */
	UnitPoint3D[] getVerts();

	/**
	 * The object the face belongs to; when getVerts returns null, this object gives the corners.
	 */
	FDSObject getAttachedObj();

	IFDSFragGenerator getFDSFragGenerator();
}
