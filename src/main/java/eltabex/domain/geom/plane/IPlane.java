package eltabex.domain.geom.plane;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Plane3d;

/**
 * A plane given in one of several ways (axis-aligned, point and normal, equation); all yield a
 * {@link Plane3d} in model length units.
 */
public interface IPlane extends Serializable {

	/** The plane in model length units. */
	Plane3d get();

	/** A description with lengths in unit u. */
	String toString(Unit u);
}
