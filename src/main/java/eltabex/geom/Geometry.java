package eltabex.geom;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.HashPool;

/**
 * The program's bridge to thunderheadeng.geometry: the units its coordinates are held in, the axes,
 * and conversions between unit values and plain geometry.
 */
public class Geometry {
	/** length unit of all geometry coordinates */
	public static final Unit LU = SI.METER;
	/** the length unit, under its older name */
	public static final Unit GEOM_LENGTH_UNIT = LU;
	/** angle unit of all geometry angles */
	public static final Unit AU = SI.RADIAN;

	/**
	 * The origin, in LU.
	 */
	public static final UnitPoint3D UP3D_ZERO = new UnitPoint3D(0., 0., 0., LU);

	/** shared pool that lets equal points of many objects be stored once */
	public static final HashPool<Point3d> P3D_POOL = new HashPool<>();

	/** The three coordinate axes, in index order (X = 0). */
	public enum Axis {
		X, Y, Z;

		/** @return the coordinate of the point (in LU) along this axis */
		public UnitDouble getVal(Point3d p) {
			// For the point (1, 2, 3), Y gives 2 m.
			return new UnitDouble(this == X ? p.x : this == Y ? p.y : p.z, LU);
		}

		/** @return the unit vector along this axis */
		public Vector3d toVec() {
			// For example, Z gives (0, 0, 1).
			return new Vector3d(this == X ? 1 : 0, this == Y ? 1 : 0, this == Z ? 1 : 0);
		}
	}

	/**
	 * No instances, since there are only static members.
	 */
	private Geometry() {
	}

	/**
	 * Returns the point transformed by the matrix (the matrix works in LU).
	 */
	public static UnitPoint3D xform(Matrix4d m, UnitPoint3D p) {
		// The matrix works in metres, so the point is read in LU and the result is rebuilt in LU.
		Point3d pt = p.getValue(LU);
		m.transform(pt);
		return new UnitPoint3D(pt, LU);
	}

	/**
	 * Prepares geometry to be stored in the model; with bake set, pending transforms are baked into
	 * the geometry where the node recommends it.
	 */
	public static IGeomNode finalize(IGeomNode geom, boolean bake) {
		// Without bake, the node is returned unchanged.
		return bake ? geom.bakeIfRecommended() : geom;
	}
}
