/*
 * Lets the hole objects of files before version 16 be read as the current Hole type. The private
 * constructor passes nulls and an empty point array to the superclass. BlockFace is the face type
 * those files hold: it has a fixed name, no vertices, no geometry and no fragment generator, and
 * is linked to its hole through d_obj.
 */
package eltabex.legacy_2006_2.legacy.v16;

import javax.vecmath.Point3d;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.AbstractFace;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.geom.Geometry;

/** The hole of files before version 16, read as the current one. */
public class Hole extends eltabex.legacy_2006_2.domain.Hole
{
	static final long serialVersionUID = 1L;

	private Hole()
	{
		super(null, new Point3d[0], null, null, null, null);
	}

	/** A face of a hole of files before version 16. */
	public static class BlockFace extends AbstractFace
	{
		static final long serialVersionUID = 1L;

		private Hole d_obj;

		@Override
		public String getName()
		{
			return "Surface";
		}

		@Override
		public void getGeometry(Geometry geom)
		{
		}

		@Override
		public UnitPoint3D[] getVerts()
		{
			// null rather than an empty array.
			return null;
		}

		@Override
		public FDSObject getAttachedObj()
		{
			return d_obj;
		}

		@Override
		public IFDSFragGenerator getFDSFragGenerator()
		{
			return null;
		}
	}
}
