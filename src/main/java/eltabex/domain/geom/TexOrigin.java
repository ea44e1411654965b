package eltabex.domain.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

/**
 * Class defining the origin of texture coordinates. The origin
 * can be specified with respect to the global modeling origin or 
 * relative to the texture object in question.
 * <p>
 * This class is immutable.
 * 
 */
public class TexOrigin implements Serializable {

	static final long serialVersionUID = 1L;

	public static final UnitPoint3D DEF_LOC = Geometry.UP3D_ZERO;

	/**
	 * Origin at the world zero point.
	 */
	public static final TexOrigin DEF_WORLD = new TexOrigin(DEF_LOC, false);

	/**
	 * Origin at the minimum corner of the object's bounding box.
	 */
	public static final TexOrigin DEF_LOCAL = new TexOrigin(DEF_LOC, true);

	/**
	 * Default world origin.
	 */
	public static TexOrigin defaultWorld() {
		return DEF_WORLD;
	}

	public static TexOrigin defaultLocal() {
		return DEF_LOCAL;
	}

	/**
	 * An origin at exactly zero reuses the shared DEF_WORLD instance instead of allocating a new
	 * one.
	 */
	public static TexOrigin getAbsolute(Point3d p) {
		if (p.x == 0.0 && p.y == 0.0 && p.z == 0.0)
			return DEF_WORLD;
		else
			return new TexOrigin(new UnitPoint3D(p, Geometry.LU), false);
	}

	//***************************************
	private final UnitPoint3D d_loc;
	/**
	 * {@code true} iff relative to bounding box of object that uses the texture.
	 */
	private final boolean d_relativeToObj;

	/**
	 * Location from which the texture mapping of the object originates.
	 * 
	 * @param loc location to store as mapping origin
	 * @param relativeToObj state flag; {@code true} means
	 *        the origin mapping is relative to the object
	 */
	public TexOrigin(UnitPoint3D loc, boolean relativeToObj) {
		d_loc = loc;
		d_relativeToObj = relativeToObj;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TexOrigin)) {
			return false;
		}
		TexOrigin t = (TexOrigin) o;
		return d_relativeToObj == t.d_relativeToObj &&
				d_loc.equals(t.d_loc);
	}

	@Override
	public int hashCode() {
		// Consistent with equals, since both use the flag and the location.
		return theUtil.hashCode(d_relativeToObj) + d_loc.hashCode();
	}

	/**
	 * Converts this origin into a world origin relative to the modeling origin.
	 * 
	 * @param src Object for which this new world origin is specified
	 * 
	 * @return world coordinates as a {@code TexOrigin}
	 */
	public TexOrigin toWorld(IPyroGeomSrc src) {
		// A world origin is already absolute and is returned unchanged.
		if (!d_relativeToObj)
			return this;
		else
			return new TexOrigin(getWorld(src), false);
	}

	/**
	 * Get the local texture coordinates.
	 * 
	 * @return local coordinates as a {@code UnitPoint3D}
	 *         object
	 */
	public UnitPoint3D getLocal() {
		return d_loc;
	}

	public UnitPoint3D getWorld(IPyroGeomSrc src) {
		return getWorld(src.getGeom());
	}

	/**
	 * Get world coordinates of this TexOrigin for a given object.
	 * 
	 * @param node Geometry node to use as reference
	 * 
	 * @return world coordinates as a {@code UnitPoint3D}
	 *         object
	 */
	public UnitPoint3D getWorld(IGeomNode node) {
		if (d_relativeToObj) {
			AABox boundingBox = new AABox();
			node.getBoundingBox(boundingBox);
			// A relative origin is an offset from the minimum corner of the node's bounding box.
			// Example: offset (1,0,0) with a box minimum at (2,3,4) gives (3,3,4).
			return
					d_loc
							.add(new UnitPoint3D(boundingBox.getMin(),
									Geometry.LU));
		} else
			return d_loc;
	}

	/**
	 * Flag indicating whether the texture origin for this
	 * TexOrigin is specified in local object coordinates.
	 * 
	 * @return {@code true} if <code>this</code> TexOrigin
	 *         is relative to its object
	 */
	public boolean isRelativeToObj() {
		return d_relativeToObj;
	}
}
