/*
 * Wraps a geometry in a transform built from a free location, and keeps that location so derived
 * copies can be rebuilt from it. Optimizing, collapsing and transforming each return a new
 * instance, or this one when nothing changed. A single drag handle builds a new instance at each
 * move, keeping the orientation and rotation, and returns the last one when the drag ends.
 */
package eltabex.legacy_2012_1.domain.devices;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.TransformedGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.units.UnitPoint3D;

import thunderheadeng.geometry.GeomConstants;

public class FreePointGeom extends TransformedGeom
{
    public final FreePointLoc loc;

    public FreePointGeom(FreePointLoc loc, IGeom geom) {
        // The transform is fixed at construction, so a location change needs a new instance.
        super(loc.toTransform(), geom);
        this.loc = loc;
    }

	@Override
    public eltabex.domain.devices.FreePointGeom fromLegacy(LegacyDictionary_2012_1 dict)
    {
		// the wrapped geometry is expected to be a point at the origin
		assert (dict.get(geom) instanceof thunderheadeng.geometry.objs.Point)
			&& ((thunderheadeng.geometry.objs.Point) dict.get(geom)).loc.equals(GeomConstants.PNT3D_ORIGIN);

        // The wrapped geometry is not converted; only the location is, and the assertion above is
        // checked only with assertions enabled.
        return new eltabex.domain.devices.FreePointGeom(
        	loc.fromLegacy(dict)
        		);
    }

	@Override
	public FreePointGeom optimize (IPointOptimizer optimizer)
	{
		IGeom optGeom = super.optimize (optimizer);
		
		if (optGeom == this)
			return this;
		
		// Unwrapping keeps a single transform layer, rebuilt from the location, around the
		// optimized geometry.
		if (optGeom instanceof TransformedGeom)
			optGeom = ((TransformedGeom) optGeom).geom;
		
		return new FreePointGeom (loc, optGeom);
	}

	@Override
	public FreePointGeom collapse ()
	{
		TransformedGeom colGeom = super.collapse ();
		
		// Only the inner geometry of the collapsed result is kept; its transform is recomputed
		// from the location.
		return (colGeom == this) ? this : new FreePointGeom (loc, colGeom.geom);
	}

	@Override
	public IGeom transform (Matrix4d xform, XformOp op)
	{
		// The operation kind is ignored, and the wrapped geometry is kept as is.
		FreePointLoc newLoc = loc.transform (xform);
		
		return new FreePointGeom (newLoc, geom);
	}

	@Override
	public Collection <? extends IHandle> generateManipHandles ()
	{
		return Arrays.asList (new Handle[] {new Handle (this)});
	}
	
	private static class Handle implements IHandle
	{
		private FreePointGeom d_geom;
		
		public Handle (FreePointGeom geom)
		{
			d_geom = geom;
		}

		public boolean equals (Object obj)
		{
			// Any two handles of this class compare as equal.
			return obj == this
				|| obj instanceof FreePointGeom.Handle;
		}
		
		public IGeom getGeom ()
		{
			// The location is converted to the length unit of Geometry for display as a point.
			return new eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Point (d_geom.loc.d_location.getPoint3dValue (Geometry.LU));
		}

		public IIsectFilter getPickFilter ()
		{
			return null;
		}

		public ISnapConstraint getConstraint (Point3d forUseWhenDragging)
		{
			return null;
		}

		public void begin (Point3d dragPt, ISnapConstraint constraint)
		{
		}

		public Object modify (Point3d newPos)
			throws Exception
		{
			UnitPoint3D unitPt = new UnitPoint3D (newPos, Geometry.LU);
			
			FreePointLoc loc = 
				new FreePointLoc (unitPt, d_geom.loc.d_orientation,
					d_geom.loc.d_rotation);
			
			// Reassigning makes the next move and end work from this new geometry.
			return (d_geom = new FreePointGeom (loc, d_geom.geom));
		}

		public Object end ()
		{
			return d_geom;
		}
	}
}
