package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.Grid;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;

/** Regions of the statistics of a 2012.1 model. */
public final class StatGeom
{
	private StatGeom()
	{
	}

	/** The region of a whole mesh. */
	public static class GridGeom extends AABoxGeom
	{
		private static final long serialVersionUID = 1L;

		public final Grid grid;

		public GridGeom(Grid grid)
		{
			// The mesh's bounds are read once, here.
			super(grid.getGeom().getBoundingBox(new AABox()));
			this.grid = grid;
		}
	}
}
