/*
 * Gives TransformTask a translation in which iteration i shifts by i times the offset, so copies
 * are evenly spaced along the offset.
 */
package eltabex.domain.tasks;

import java.util.Collection;

import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitPoint3D;

public class TranslateTask extends TransformTask {
	private final Point3d d_offset;

	public TranslateTask(
		final PyroMod mediator,
		final Collection<? extends IPyroObject> objs,
		final int n,
		final UnitPoint3D offset
	) {
		super(mediator, objs, n);
		d_offset = offset.getPoint3dValue(Geometry.LU);
	}

	@Override
	public ITransform getXFormForIteration(final int i) {
		// A fresh copy is scaled so the stored offset is unchanged; e.g. offset (1, 0, 2) at i = 3
		// gives (3, 0, 6).
		final var offset = new Point3d(d_offset);
		offset.scale(i);
		return TransformUtil.translate(offset.x, offset.y, offset.z);
	}
}
