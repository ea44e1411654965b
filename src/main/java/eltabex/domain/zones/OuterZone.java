package eltabex.domain.zones;

import eltabex.Intl;
import eltabex.geom.Geometry;

import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitAABox;

/**
 * The space outside every zone (FDS zone 0, the ambient); it has no box of its own and is never
 * drawn, edited or deleted.
 */
public class OuterZone extends Zone
{
	static final long serialVersionUID = 1L;

	public OuterZone()
	{
		// An empty box at the origin in LU, since the outer zone has no extent of its own.
		super(Intl.intl("Outer Zone"), new UnitAABox(0, 0, 0, 0, 0, 0, Geometry.LU));
	}

	@Override
	public boolean isOuter()
	{
		return true;
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		// Never drawn, whatever the props.
		return DisplayGeom.EMPTY;
	}
}
