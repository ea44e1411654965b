package eltabex.geom;

import javax.vecmath.Point3d;

import eltabex.domain.geom.TexOrigin;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.PlanarCoordMapper;

/**
 * Makes the texture coordinate (u, v) generators of model geometry: each face is projected onto
 * its own plane, measured from a texture origin and scaled by the texture size.
 */
public class TexCoordGenerator {
	/** the generator measuring from the world origin */
	public static final PlanarCoordMapper DEFAULT_OBJ = new PlanarCoordMapper(new Point3d(0., 0., 0.));

	private TexCoordGenerator() {
	}

	/**
	 * Returns a generator measuring from the given origin, in LU.
	 */
	public static PlanarCoordMapper newGenerator(Point3d texOrigin) {
		PlanarCoordMapper mapper = new PlanarCoordMapper(texOrigin);
		return mapper.equals(DEFAULT_OBJ) ? DEFAULT_OBJ : mapper;
	}

	/**
	 * Returns a generator for the geometry, measuring from the texture origin placed on it (the
	 * world origin when none is given).
	 */
	public static PlanarCoordMapper newGenerator(IGeomNode geom, TexOrigin texOrigin) {
		if (texOrigin == null)
			return DEFAULT_OBJ;
		return newGenerator(texOrigin.getWorld(geom).getValue(Geometry.LU));
	}
}
