package eltabex.legacy_2012_1.domain.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.units.UnitPoint3D;

/**
 * Where the textures of an object of a 2012.1 model start: a point in the world, or an offset from
 * the lowest corner of the object's bounds.
 */
public class TexOrigin implements Serializable, ILegacy_2012_1
{
	static final long serialVersionUID = 1L;

	private final UnitPoint3D d_loc;
	private final boolean d_relativeToObj;

	public TexOrigin(UnitPoint3D loc, boolean relativeToObj)
	{
		d_loc = loc;
		d_relativeToObj = relativeToObj;
	}

	/** @return the origin at the world's origin */
	public static TexOrigin defaultWorld()
	{
		// This origin is not relative, so textures start at the world point (0,0,0) m.
		return new TexOrigin(new UnitPoint3D(0, 0, 0, SI.METER), false);
	}

	public UnitPoint3D getLocal()
	{
		return d_loc;
	}

	public boolean isRelativeToObj()
	{
		return d_relativeToObj;
	}

	/** @return the origin in world coordinates, for an object with the given geometry */
	public UnitPoint3D getWorld(IGeom geom)
	{
		// For a relative origin, the offset is added to the lowest corner of the bounds. Example:
		// offset (1,0,0) m with box min (2,3,0) gives (3,3,0) m.
		return d_relativeToObj ? getWorld(geom.getBoundingBox(new AABox())) : d_loc;
	}

	/** @return the origin in world coordinates, for an object with the given 2012.1 geometry */
	public UnitPoint3D getWorld(eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom geom)
	{
		// This is the same rule for geometry held in the 2012.1 classes.
		return d_relativeToObj ? getWorld(geom.getBoundingBox(new AABox())) : d_loc;
	}

	private UnitPoint3D getWorld(AABox box)
	{
		// The offset is read in metres and the box corner is added to it as is.
		Point3d p = d_loc.getPoint3dValue(SI.METER);
		p.add(box.getMin());
		return new UnitPoint3D(p, SI.METER);
	}

	@Override
	public eltabex.domain.geom.TexOrigin fromLegacy(LegacyDictionary_2012_1 dict)
	{
		return new eltabex.domain.geom.TexOrigin(d_loc, d_relativeToObj);
	}
}
