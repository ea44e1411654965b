package eltabex.legacy.v78.domain.geom;

import java.io.ObjectStreamException;

import javax.vecmath.Vector3d;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.TexOrigin;
import eltabex.legacy.Upgrades;

import thunderheadeng.geometry.objs.AARectangle;

/**
 * A vent of files of versions 77 and 78 (louvers, fire spread as a {@link FireSpread} with centre
 * and radius); read back as the current vent.
 */
public class Vent extends eltabex.domain.geom.Vent
{
	/**
	 * Field names and types must match the old files, since serialization restores fields by name.
	 */
	static final long serialVersionUID = 1L;

	private AARectangle d_quad;
	private Vector3d d_normal;
	private Vector3d d_louver;
	private Surface d_surf;
	private TexOrigin d_texOrigin;
	private FireSpread d_fireSpread;
	private eltabex.domain.geom.Vent.OpenProps d_openProps;

	private Vent()
	{
		super(null, null);
	}

	private Object readResolve() throws ObjectStreamException
	{
		// A file without fire spread gives null spread rate, centre and radius.
		FireSpread fs = d_fireSpread;
		return Upgrades.vent(this, d_surf, d_quad, d_normal, d_louver, fs != null ? fs.d_spreadRate : null,
			fs != null ? fs.d_centerPoint : null, fs != null ? fs.d_radius : null, d_texOrigin, d_openProps);
	}

	/** The vent geometry of files of versions 77 and 78. */
	public static class VentGeom extends AARectangle
	{
		static final long serialVersionUID = 1L;

		public final Vector3d normal;
		public final Vector3d louver;
		public final FireSpread fireSpread;

		private VentGeom()
		{
			normal = null;
			louver = null;
			fireSpread = null;
		}

		private Object readResolve() throws ObjectStreamException
		{
			FireSpread fs = fireSpread;
			// Centre and radius come from the fire spread and the louver is kept; the spread rate
			// is not part of the geometry and is not carried over.
			return new eltabex.domain.geom.Vent.VentGeom(this, normal, fs != null ? fs.d_centerPoint : null, louver,
				fs != null ? fs.d_radius : null);
		}
	}
}
