package eltabex.legacy_2012_1.geom.rasterization;

import javax.vecmath.Point3d;

import eltabex.geom.rasterization.IRaster3D.CellListing;

/**
 * The 2012.1 raster: a grid of cells (given by its division lines along x, y and z) onto which
 * polygons and solids are rasterized, each touched cell or cell face recording the groups that
 * reach it.
 */
public interface IRaster3D
{
	/** Sets the division lines of the grid; values are ascending, in LU. */
	void setDivisions(double[] xDiv, double[] yDiv, double[] zDiv);

	/**
	 * The x division lines as last set, ascending and in LU; clear keeps them.
	 */
	double[] getXDiv();

	/**
	 * As getXDiv, along y.
	 */
	double[] getYDiv();

	/**
	 * As getXDiv, along z.
	 */
	double[] getZDiv();

	/** Removes all rasterized data, keeping the divisions. */
	void clear();

	/** Adds the data of another raster with the same divisions; false if it cannot be merged. */
	boolean merge(IRaster3D other);

	/** Called once all objects are rasterized, before the listings are read. */
	void finalizeData();

	/** The rasterized cells and cell faces, as one listing or one per connected group of cells. */
	CellListing[] getListings(boolean separateConnected);

	/** Rasterizes a planar polygon as a surface of the group. */
	void rasterizePolygon(int groupId, Point3d... vertices);

	/** Fills, with rasterId, the cells that the rasterized faces pass through. */
	void thicken(int rasterId);

	/** Rasterizes a closed solid of the group bounded by the given faces (with their ids). */
	void rasterizeSolid(int groupId, int[] rasterId, Point3d[][] faces);
}
