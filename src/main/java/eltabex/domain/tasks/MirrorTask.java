/*
 * Moves objects by a single mirror transform that is built once in the constructor. The
 * constructor concatenates a reflection for each non-null value across the world planes z=val3,
 * y=val2 and x=val1, in that order. TransformTask then uses that transform unchanged on every
 * iteration.
 */
package eltabex.domain.tasks;

import java.util.Collection;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitDouble;

/**
 * Mirrors elements across three planes.
 *
 */
public class MirrorTask
	extends TransformTask {

	private final ITransform d_xform;

	/** Mirrors specified elements based versus world plane x=val1, y=val2, z=val3. */
	public MirrorTask(
		final PyroMod modifiedModels,
		final Collection<? extends IPyroObject> objs,
		final int evtMask,
		final UnitDouble val1,
		final UnitDouble val2,
		final UnitDouble val3)
	{

		super(modifiedModels, objs, evtMask);

		// A null value skips that axis, and when all three are null the result is the identity.
		ITransform t = TransformUtil.IDENTITY;
		if (val3 != null) {
			final Plane3d x =
			    new Plane3d(0.0, 0.0, 1.0, -val3.getValue(Geometry.LU));
			t = t.concatenate(TransformUtil.mirror(x));
		}
		if (val2 != null) {
			final Plane3d x =
			    new Plane3d(0.0, 1.0, 0.0, -val2.getValue(Geometry.LU));
			t = t.concatenate(TransformUtil.mirror(x));
		}
		if (val1 != null) {
			final Plane3d x =
			    new Plane3d(1.0, 0.0, 0.0, -val1.getValue(Geometry.LU));
			t = t.concatenate(TransformUtil.mirror(x));
		}

		d_xform = t;
	}

	/**
	 * Converts points based on the 3 planes.
	 */
	@Override
	public ITransform getXFormForIteration(final int index) {
		// The index is ignored, because mirroring has no per-iteration variation.
		return d_xform;
	}
}
