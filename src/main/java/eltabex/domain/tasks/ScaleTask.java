/*
 * Gives TransformTask a scaling about a base point with separate factors per axis, compounded per
 * iteration so each copy is scaled by the factors once more than the previous one.
 */
package eltabex.domain.tasks;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitPoint3D;

public class ScaleTask extends TransformTask {
	private static class Transform {
		private Tuple3d d_scale;
		private Matrix4d d_matrix;
	}

	private final Point3d d_base;
	private final Tuple3d d_scale;

	public ScaleTask(
		final PyroMod mediator,
		final Collection<? extends IPyroObject> objs,
		final int n,
		final UnitPoint3D mesh,
		final Tuple3d scale
	) {
		super(mediator, objs, n);
		d_base = mesh.getPoint3dValue(Geometry.LU);
		// The scale is copied into a new Vector3d, so later changes to the caller's tuple do not
		// reach the task.
		d_scale = new Vector3d(scale);
	}

	@Override
	public ITransform getXFormForIteration(final int i) {
		// Factors are raised to the i-th power; e.g. scale (2, 1, 0.5) at i = 3 gives (8, 1,
		// 0.125).
		final double dx = Math.pow(d_scale.x, i), dy = Math.pow(d_scale.y, i), dz = Math.pow(d_scale.z, i);

		// Translating by the base point around the scale keeps the base point fixed while other
		// points move toward or away from it.
		return TransformUtil.translate(d_base.x, d_base.y, d_base.z)
			.concatenate(TransformUtil.scale(dx, dy, dz))
			.concatenate(TransformUtil.translate(-d_base.x, -d_base.y, -d_base.z));
	}
}
