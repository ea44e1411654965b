package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPrimitive;

import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.util.TaskProgress;

/**
 * Receives where a pick ray hits 2012.1 geometry: the object picked, the point, the kind of hit and
 * the primitive hit.
 */
public interface IIsectCollector
{
	/**
	 * A hit at pt on prim, reported on behalf of obj, as a kind of hit type.
	 */
	void add(Object obj, Point3d pt, GeomType type, IPrimitive prim);

	/** A hit on something without extent (an axis, a plane), valid at any pick tolerance. */
	void addInfinite(Object obj, Point3d pt, GeomType type, IPrimitive prim);

	/**
	 * The progress of the task the pick runs in.
	 */
	TaskProgress getProgress();
}
