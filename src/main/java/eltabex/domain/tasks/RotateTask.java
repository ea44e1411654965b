/*
 * Gives TransformTask a rotation about an axis through a base point, where iteration i turns by i
 * times the given angle, so successive copies fan out around the axis.
 */
package eltabex.domain.tasks;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class RotateTask extends TransformTask {
	private final Point3d d_base;
	private final Vector3d d_rotateAxis;
	private final double d_angle;

	public RotateTask(
		final PyroMod mediator,
		final Collection<? extends IPyroObject> objs,
		final int n,
		final UnitPoint3D mesh,
		final Vector3d dir,
		final UnitDouble angle
	) {
		super(mediator, objs, n);
		// The base point is read in Geometry.LU units and the angle in radians, the forms passed
		// to TransformUtil below.
		d_base = mesh.getPoint3dValue(Geometry.LU);
		d_rotateAxis = new Vector3d(dir);
		d_angle = angle.getValue(SI.RADIAN);
	}

	@Override
	public ITransform getXFormForIteration(final int i) {
		// Translating by the base point around the rotation makes the base point stay fixed; e.g.
		// an angle of 30 degrees at i = 3 gives a 90 degree turn.
		final double angle = d_angle * i;
		return TransformUtil.translate(d_base.x, d_base.y, d_base.z)
			.concatenate(TransformUtil.rotate(d_rotateAxis.x, d_rotateAxis.y, d_rotateAxis.z, angle))
			.concatenate(TransformUtil.translate(-d_base.x, -d_base.y, -d_base.z));
	}
}
