package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;

import thunderheadeng.geometry.objs.IGeom;

/**
 * An obstruction of a 2012.1 model (FDS OBST): a solid with one surface for all faces, or one per
 * face (in the order -x, +x, -y, +y, -z, +z), or none for FDS's default.
 */
public class Obstruction extends AFDSObject implements ISurfObj
{
	static final long serialVersionUID = 1L;

	/**
	 * A single surface here covers all faces.
	 */
	private IGeom d_geom;
	private Surface[] d_surfs;

	public Obstruction(String name, IGeom geom, Surface[] surfs)
	{
		super(name);
		d_geom = geom;
		// The array is copied in and out, so the surfaces change only through setSurfaces, which
		// fires the change event.
		d_surfs = surfs.clone();
	}

	@Override
	public IGeom getGeom()
	{
		return d_geom;
	}

	/**
	 * This counts the surfaces set (0, 1 or one per face), not the solid's faces.
	 */
	public int getNumFaces()
	{
		return d_surfs.length;
	}

	/** @return one surface for all faces, one per face, or none for FDS's default */
	public Surface[] getSurfaces()
	{
		return d_surfs.clone();
	}

	public void setSurfaces(Surface[] surfs)
	{
		d_surfs = surfs.clone();
		changedEvt();
	}
}
