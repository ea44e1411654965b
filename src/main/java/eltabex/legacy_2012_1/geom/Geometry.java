package eltabex.legacy_2012_1.geom;

import javax.vecmath.Matrix4d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.TransformedGeom;

import thunderheadeng.units.UnitPoint3D;

/**
 * The geometry helpers of 2012.1 geometry; lengths are in the current model unit.
 */
public final class Geometry
{
	/** The model length unit. */
	public static final Unit LU = eltabex.geom.Geometry.LU;

	private Geometry()
	{
	}

	/** @return the point moved by the matrix (which works in LU) */
	public static UnitPoint3D xform(Matrix4d m, UnitPoint3D p)
	{
		// Delegates to the current geometry helpers, which work in the same LU.
		return eltabex.geom.Geometry.xform(m, p);
	}

	/**
	 * Prepares geometry to be stored in the model; with bake set, a placed geometry takes its
	 * transform into itself.
	 */
	public static IGeom finalize(IGeom geom, boolean bake)
	{
		// Without bake, or for geometry that is not a TransformedGeom, the same object is returned
		// unchanged.
		if (!bake || !(geom instanceof TransformedGeom))
			return geom;
		TransformedGeom t = ((TransformedGeom) geom).collapse();
		return t.geom.transform(t.xform, IGeom.XformOp.EXPLODED);
	}
}
