package eltabex.legacy_2012_1.domain.geom;

import javax.vecmath.Vector3d;

import eltabex.legacy.v76.domain.geom.FireSpread;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;

import thunderheadeng.geometry.objs.AARectangle;

/**
 * A vent of a 2012.1 model (FDS VENT): a rectangle on an axis plane with its surface, and the
 * optional normal, texture origin and fire spread.
 */
public class VentRecord extends AFDSObject
{
	static final long serialVersionUID = 1L;

	private final AARectangle d_quad;
	private final Surface d_surf;
	private Vector3d d_normal;
	private TexOrigin d_texOrigin;
	private FireSpread d_fireSpread;

	/** @param surf the surface, null for FDS's default */
	public VentRecord(String name, Surface surf, AARectangle quad)
	{
		super(name);
		d_surf = surf;
		d_quad = quad;
	}

	@Override
	public AARectangle getGeom()
	{
		return d_quad;
	}

	public Surface getSurface()
	{
		return d_surf;
	}

	/** @return the direction of the flow, null when FDS decides */
	public Vector3d getNormal()
	{
		return d_normal;
	}

	public void setNormal(Vector3d normal)
	{
		d_normal = normal;
		changedEvt();
	}

	/** @return where the texture starts, null for the world origin */
	public TexOrigin getTextureOrigin()
	{
		return d_texOrigin;
	}

	public void setTextureOrigin(TexOrigin texOrigin)
	{
		d_texOrigin = texOrigin;
		changedEvt();
	}

	/** @return the point where the fire starts and its spread rate, null if the vent burns all at once */
	public FireSpread getFireSpread()
	{
		return d_fireSpread;
	}

	public void setFireSpread(FireSpread fireSpread)
	{
		d_fireSpread = fireSpread;
		changedEvt();
	}
}
