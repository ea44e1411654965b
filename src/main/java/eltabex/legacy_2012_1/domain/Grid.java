package eltabex.legacy_2012_1.domain;

import java.awt.Color;

import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.units.UnitPoint3D;

/**
 * A mesh of a 2012.1 model (FDS MESH): its box, cell counts and colour.
 */
public class Grid extends ARecordObject
{
	static final long serialVersionUID = 1L;

	private final AABoxGeom d_geom;
	/**
	 * Counts along x, y and z. The array is stored and returned as given, not copied.
	 */
	private final int[] d_cells;
	private final Color d_color;

	public Grid(String name, AABoxGeom geom, int[] cells, Color color)
	{
		super(name);
		d_geom = geom;
		d_cells = cells;
		d_color = color;
	}

	public AABoxGeom getGeom()
	{
		return d_geom;
	}

	public UnitPoint3D getMinPoint()
	{
		// Each call measures the box into a new AABox and gives the corner in Geometry.LU.
		return new UnitPoint3D(d_geom.getBoundingBox(new AABox()).getMin(), Geometry.LU);
	}

	public UnitPoint3D getMaxPoint()
	{
		return new UnitPoint3D(d_geom.getBoundingBox(new AABox()).getMax(), Geometry.LU);
	}

	/** @return the cell counts along x, y and z */
	public int[] getCells()
	{
		return d_cells;
	}

	/** @return the colour, null for the default */
	public Color getColor()
	{
		return d_color;
	}
}
