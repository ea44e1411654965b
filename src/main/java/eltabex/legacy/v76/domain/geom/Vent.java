package eltabex.legacy.v76.domain.geom;

import java.io.ObjectStreamException;

import javax.vecmath.Vector3d;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.TexOrigin;
import eltabex.legacy.Upgrades;

import thunderheadeng.geometry.objs.AARectangle;

/**
 * A vent of files before version 77, whose fire spread was one {@link FireSpread} record; read back
 * as the current vent.
 */
public class Vent extends eltabex.domain.geom.Vent
{
	/**
	 * Field names and types must match the old files, since serialization restores fields by name.
	 */
	static final long serialVersionUID = 1L;

	private AARectangle d_quad;
	private Vector3d d_normal;
	private Surface d_surf;
	private TexOrigin d_texOrigin;
	private FireSpread d_fireSpread;
	private eltabex.domain.geom.Vent.OpenProps d_openProps;

	private Vent()
	{
		super(null, null);
	}

	/**
	 * This format has no louver or radius, so both are null; the fire spread's source becomes the
	 * vent's centre.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		// A vent with no fire spread gets null spread rate and centre.
		return Upgrades.vent(this, d_surf, d_quad, d_normal, null,
			d_fireSpread != null ? d_fireSpread.d_spreadRate : null,
			d_fireSpread != null ? d_fireSpread.d_source : null, null, d_texOrigin, d_openProps);
	}

	/** The vent geometry of files before version 77, with the normal and fire spread. */
	public static class VentGeom extends AARectangle
	{
		static final long serialVersionUID = 1L;

		public final Vector3d normal;
		public final FireSpread fireSpread;

		private VentGeom()
		{
			normal = null;
			fireSpread = null;
		}

		private Object readResolve() throws ObjectStreamException
		{
			// The geometry keeps its rectangle and normal; the spread source becomes the centre,
			// and no louver is given.
			return new eltabex.domain.geom.Vent.VentGeom(this, normal, fireSpread != null ? fireSpread.d_source : null,
				null);
		}
	}
}
