/*
 * Rasterizes 3D polygons and closed solids onto a rectilinear grid given by sorted division
 * coordinates on each axis. Filled volume cells go in d_cells, and grid-aligned face cells go in
 * three CellLists, one per face normal. A polygon is clipped to the grid's bounding box, and
 * rasterizeLineSeg walks its edges one grid step at a time. A ScanLineBoundsAdder buckets those
 * steps into scan lines in a 2D frame set by the thinnest extent, and rasterizeLocalPoly turns
 * each pair of bounds into face cells. Solids pass through clipVolume, which caps cuts on the box,
 * and are rasterized with odd face counts so fill can find inside spans along z, while thicken
 * grows one-cell-thick volume behind even-count surface faces. setDivisions must run before any
 * rasterizing and wipes every cell; getListings reports cells and faces, either together or split
 * into connected groups.
 */
package eltabex.legacy_2012_1.geom.rasterization;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Tuple3i;
import javax.vecmath.Vector3d;

import eltabex.geom.rasterization.IRaster3D.CellListing;

import thunderheadeng.geometry.ConvexPolygon;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Every rasterize call writes into the same maps, so results from successive calls accumulate
 * until clear or setDivisions empties them.
 */
public class Raster3D_V2 implements IRaster3D {
	/**
	 * Tolerance for merging near-equal adjacent vertices and for breaking a tie between two
	 * division lines when snapping a coordinate.
	 */
	private static final double EPSILON = 0.000000001;
	private static final Vector3d XPOS = new Vector3d(1, 0, 0);
	private static final Vector3d YPOS = new Vector3d(0, 1, 0);
	private static final Vector3d ZPOS = new Vector3d(0, 0, 1);

	/**
	 * Index permutation from the local frame of a polygon that is thinnest in z to world axes; it
	 * is the identity because that local frame is the world frame.
	 */
	private static final Matrix3i s_xyLWXform = new Matrix3i(
			1,0,0,
			0,1,0,
			0,0,1
	);

	/**
	 * Maps local (x, y, depth) to world (x, depth, y), used when a polygon is thinnest in y so its
	 * local y runs along world z.
	 */
	private static final Matrix3i s_xzLWXform = new Matrix3i(
			1,0,0,
			0,0,1,
			0,1,0
	);
	
	/**
	 * Maps local (x, y, depth) to world (depth, x, y), used when a polygon is thinnest in x so its
	 * local x and y run along world y and z.
	 */
	private static final Matrix3i s_yzLWXform = new Matrix3i(
			0,0,1,
			1,0,0,
			0,1,0
	);

	/**
	 * Six faces of the grid's bounding box, built by setDivisions; clipping against them keeps all
	 * input inside the grid.
	 */
	private ConvexVolume d_rastVolume;
	/**
	 * Sorted division coordinates per axis: grid line i lies at div[i] and cell i spans div[i] to
	 * div[i+1], so an axis has length - 1 cells.
	 */
	private double[] d_xDiv;
	private double[] d_yDiv;
	private double[] d_zDiv;

	/**
	 * Group id given to face cells by rasterizeClippedPoly; rasterizeSimplePolygon and
	 * rasterizeSolid set it before each face.
	 */
	private int d_currGroup;

	/**
	 * Filled volume cells keyed by cell index, holding the group or raster id written by fill,
	 * thicken or merge.
	 */
	private final Map<Point3i, Integer> d_cells;
	/**
	 * Face cells keyed by the index of the cell on their positive side: xy faces sit on z grid
	 * lines, xz faces on y grid lines and yz faces on x grid lines.
	 */
	private final CellList d_xyCells = new CellList(Dir.Z);
	private final CellList d_xzCells = new CellList(Dir.Y);
	private final CellList d_yzCells = new CellList(Dir.X);

	public Raster3D_V2(final double[] xDiv, final double[] yDiv, final double[] zDiv) {
		this(xDiv, yDiv, zDiv, 0);
	}

	/**
	 * d_cells is assigned before setDivisions because setDivisions calls clear, which empties
	 * d_cells; the three face lists already exist through their field initializers.
	 */
	public Raster3D_V2(final double[] xDiv, final double[] yDiv, final double[] zDiv, final int currGroup) {
		assert xDiv.length > 0 && yDiv.length > 0 && zDiv.length > 0;
		setCurrentGroup(currGroup);
		d_cells = new HashMap<Point3i, Integer>();
		setDivisions(xDiv, yDiv, zDiv);
	}

	/**
	 * Midpoint of each consecutive pair, one per cell; for {0, 2, 6} it returns {1, 4}, and a
	 * one-element array gives an empty result.
	 */
	private static double[] getCenters(final double[] div) {
		final double[] low = new double[div.length - 1];
		for (int i = 0; i < low.length; i++) {
			low[i] = (div[i] + div[i + 1]) * 0.5;
		}
		return low;
	}

	/**
	 * Keeps the arrays by reference and rebuilds the clip box from their first and last entries. A
	 * null array leaves the previous divisions and box in place, but every cell is still emptied.
	 */
	@Override
	public void setDivisions(final double[] xDiv, final double[] yDiv, final double[] zDiv) {
		// Clearing first means any change of grid discards cells indexed against the old
		// divisions.
		clear();
		if (xDiv == null || yDiv == null || zDiv == null) {
			return;
		}
		d_xDiv = xDiv;
		d_yDiv = yDiv;
		d_zDiv = zDiv;

		final double xmin = d_xDiv[0];
		final double xmax = d_xDiv[d_xDiv.length - 1];
		final double ymin = d_yDiv[0];
		final double ymax = d_yDiv[d_yDiv.length - 1];
		final double zmin = d_zDiv[0];
		final double zmax = d_zDiv[d_zDiv.length - 1];

		assert xmin <= xmax && ymin <= ymax && zmin <= zmax : "Inside out raster error";

		// Corner names read x, y, z, with lowercase v for the minimum and uppercase V for the
		// maximum, so VvV is (xmax, ymin, zmax).
		final Point3d vvv = new Point3d(xmin, ymin, zmin);
		final Point3d vvV = new Point3d(xmin, ymin, zmax);
		final Point3d vVv = new Point3d(xmin, ymax, zmin);
		final Point3d vVV = new Point3d(xmin, ymax, zmax);
		final Point3d Vvv = new Point3d(xmax, ymin, zmin);
		final Point3d VvV = new Point3d(xmax, ymin, zmax);
		final Point3d VVv = new Point3d(xmax, ymax, zmin);
		final Point3d VVV = new Point3d(xmax, ymax, zmax);
		// Faces in order -x, +x, -y, +y, -z, +z. The vertex order of each face fixes the
		// orientation of its ConvexPolygon plane, which clipPolyToPoly uses to choose the kept
		// side.
		final ConvexPolygon polys[] = new ConvexPolygon[] { new ConvexPolygon(vvv, vVv, vVV, vvV),
				new ConvexPolygon(Vvv, VvV, VVV, VVv), new ConvexPolygon(vvv, vvV, VvV, Vvv),
				new ConvexPolygon(VVv, VVV, vVV, vVv), new ConvexPolygon(vvv, Vvv, VVv, vVv),
				new ConvexPolygon(vvV, vVV, VVV, VvV), };
		d_rastVolume = new ConvexVolume(polys);
	}

	@Override
	public double[] getXDiv() {
		return d_xDiv;
	}

	@Override
	public double[] getYDiv() {
		return d_yDiv;
	}

	@Override
	public double[] getZDiv() {
		return d_zDiv;
	}

	public void setCurrentGroup(int group) {
		d_currGroup = group;
	}

	/**
	 * Empties volume and face cells but keeps the divisions and clip box.
	 */
	@Override
	public void clear() {
		d_cells.clear();
		d_xyCells.clear();
		d_xzCells.clear();
		d_yzCells.clear();
	}

	/**
	 * Folds another Raster3D_V2 into this one and returns true; any other IRaster3D is left alone
	 * and false is returned. Filled cells from the other raster overwrite ids at shared indices,
	 * while face cells combine through CellList.merge. Keys are bare indices, so they match places
	 * only when both rasters share divisions.
	 */
	@Override
	public boolean merge(IRaster3D obj) {
		if (!(obj instanceof Raster3D_V2)) {
			return false;
		}
		final Raster3D_V2 other = (Raster3D_V2)obj;
		d_cells.putAll(other.d_cells);
		d_xyCells.merge(other.d_xyCells);
		d_yzCells.merge(other.d_yzCells);
		d_xzCells.merge(other.d_xzCells);
		return true;
	}

	/**
	 * Finishes the raster by calling removeInternalFaces; a second call removes nothing more,
	 * since the first already deleted every face with filled cells on both sides.
	 */
	@Override
	public void finalizeData() {
		removeInternalFaces();
	}

	/**
	 * With combine false, returns one listing holding every cell and face. With combine true,
	 * returns one listing per connected group found by getTouchingCells. Returns an empty array
	 * when nothing was rasterized.
	 */
	@Override
	public CellListing[] getListings(boolean combine) {
		if (d_cells.isEmpty() && d_xyCells.d_cells.isEmpty() && d_xzCells.d_cells.isEmpty() && d_yzCells.d_cells.isEmpty()) {
			return new CellListing[] {};
		}
		if (!combine) {
			CellListing listing = new CellListing();
			listing.cell = getCellListings();
			listing.xy = d_xyCells.getCellListings();
			listing.xz = d_xzCells.getCellListings();
			listing.yz = d_yzCells.getCellListings();
			return new CellListing[] { listing };
		}
		List<CellListing> ret = new ArrayList<CellListing>();
		// Visited sets are shared across all seeds, so a seed already reached from an earlier
		// group yields null and each cell or face lands in at most one listing.
		final Set<Point3i> visitedCell = new HashSet<Point3i>();
		final Set<Point3i> visitedXY = new HashSet<Point3i>();
		final Set<Point3i> visitedXZ = new HashSet<Point3i>();
		final Set<Point3i> visitedYZ = new HashSet<Point3i>();
		// Volume cells are tried as seeds first, then xy, xz and yz faces, so a face-only group is
		// seeded only after every cell group is done.
		for (final Point3i ix: d_cells.keySet()) {
			CellListing listing = getTouchingCells(ix, null, null, null, visitedCell, visitedXY, visitedXZ, visitedYZ);
			if (listing != null) {
				ret.add(listing);
			}
		}
		for (final Iterator<Point3i> iter = d_xyCells.d_cells.keySet().iterator(); iter.hasNext();) {
			final Point3i ix = iter.next();
			CellListing listing = getTouchingCells(null, ix, null, null, visitedCell, visitedXY, visitedXZ, visitedYZ);
			if (listing != null) {
				ret.add(listing);
			}
		}
		for (final Iterator<Point3i> iter = d_xzCells.d_cells.keySet().iterator(); iter.hasNext();) {
			final Point3i ix = iter.next();
			CellListing listing = getTouchingCells(null, null, ix, null, visitedCell, visitedXY, visitedXZ, visitedYZ);
			if (listing != null) {
				ret.add(listing);
			}
		}
		for (final Iterator<Point3i> iter = d_yzCells.d_cells.keySet().iterator(); iter.hasNext();) {
			final Point3i ix = iter.next();
			CellListing listing = getTouchingCells(null, null, null, ix, visitedCell, visitedXY, visitedXZ, visitedYZ);
			if (listing != null) {
				ret.add(listing);
			}
		}
		return ret.toArray(new CellListing[ret.size()]);
	}

	/**
	 * Offsets from an xy face to nearby volume cells in the two layers z - 1 and z, leaving out
	 * the two cells directly above and below the face; a non-null xform rotates them for xz or yz
	 * faces.
	 */
	private static Point3i[] calcCellAdj(Matrix3i xform) {
		return xform(
				xform,
				new Point3i(-1, -1, -1),
				new Point3i(-1, 0, -1),
				new Point3i(-1, 1, -1),
				
				new Point3i(0, -1, -1),
				new Point3i(0, 1, -1),
	
				new Point3i(1, -1, -1),
				new Point3i(1, 0, -1),
				new Point3i(1, 1, -1),
		
				new Point3i(-1, -1, 0),
				new Point3i(-1, 0, 0),
				new Point3i(-1, 1, 0),
				
				new Point3i(0, -1, 0),
				new Point3i(0, 1, 0),
	
				new Point3i(1, -1, 0),
				new Point3i(1, 0, 0),
				new Point3i(1, 1, 0)
		);
	}

	/**
	 * Offsets from an xy face to the eight xy faces around it on the same z grid line.
	 */
	private static Point3i[] calcXYAdj(Matrix3i xform) {
		return xform(
				xform,
				new Point3i(-1, -1, 0),
				new Point3i(-1, 0, 0),
				new Point3i(-1, 1, 0),
				
				new Point3i(0, -1, 0),
				new Point3i(0, 1, 0),
	
				new Point3i(1, -1, 0),
				new Point3i(1, 0, 0),
				new Point3i(1, 1, 0)
		);
	}

	/**
	 * Offsets from an xy face to xz faces on y grid lines y and y + 1, spanning x - 1 to x + 1 and
	 * the layers z - 1 and z.
	 */
	private static Point3i[] calcXZAdj(Matrix3i xform) {
		return xform(
				xform,
				new Point3i(-1, 0, -1),
				new Point3i(0, 0, -1),
				new Point3i(1, 0, -1),
				
				new Point3i(-1, 0, 0),
				new Point3i(0, 0, 0),
	
				new Point3i(1, 0, 0),
				
				new Point3i(-1, 1, -1),
				new Point3i(0, 1, -1),
				new Point3i(1, 1, -1),
		
				new Point3i(-1, 1, 0),
				new Point3i(0, 1, 0),
				new Point3i(1, 1, 0)
		);
	}
	
	/**
	 * Offsets from an xy face to yz faces on x grid lines x and x + 1, across y - 1 to y + 1 and
	 * the layers z - 1 and z.
	 */
	private static Point3i[] calcYZAdj(Matrix3i xform) {
		return xform(
				xform,
				new Point3i(0, -1, -1),
				new Point3i(0, 0, -1),
				new Point3i(0, 1, -1),
				
				new Point3i(0, -1, 0),
				new Point3i(0, 0, 0),
	
				new Point3i(0, 1, 0),
	
				new Point3i(1, -1, -1),
				new Point3i(1, 0, -1),
				new Point3i(1, 1, -1),
				
				new Point3i(1, -1, 0),
				new Point3i(1, 0, 0),
				new Point3i(1, 1, 0)
		);
	}

	/**
	 * Rewrites the given offsets in place through Matrix3i.transform and returns the same array; a
	 * null matrix leaves them in the xy-face frame.
	 */
	private static Point3i[] xform(Matrix3i xform, Point3i... val) {
		if (xform == null) {
			return val;
		}
		for (int i = 0; i < val.length; i++) {
			val[i] = xform.transform(val[i]);
		}
		return val;
	}
	
	/**
	 * All 26 neighbours of a volume cell.
	 */
	private static final Point3i[] s_cellAdjCell = {
			new Point3i(-1, -1, -1), new Point3i(-1, 0, -1), new Point3i(-1, 1, -1),
			new Point3i(0, -1, -1), new Point3i(0, 0, -1), new Point3i(0, 1, -1),
			new Point3i(1, -1, -1), new Point3i(1, 0, -1), new Point3i(1, 1, -1),
			new Point3i(-1, -1, 0), new Point3i(-1, 0, 0), new Point3i(-1, 1, 0),
			new Point3i(0, -1, 0), new Point3i(0, 1, 0),
			new Point3i(1, -1, 0), new Point3i(1, 0, 0), new Point3i(1, 1, 0),
			new Point3i(-1, -1, 1), new Point3i(-1, 0, 1), new Point3i(-1, 1, 1),
			new Point3i(0, -1, 1), new Point3i(0, 0, 1), new Point3i(0, 1, 1),
			new Point3i(1, -1, 1), new Point3i(1, 0, 1), new Point3i(1, 1, 1)
	};
	/**
	 * From a volume cell to xy faces on its own z line and the next one, leaving out the cell's
	 * own bottom and top faces.
	 */
	private static final Point3i[] s_cellAdjXY = {
			new Point3i(-1, -1, 0), new Point3i(-1, 0, 0), new Point3i(-1, 1, 0),
			new Point3i(0, -1, 0), new Point3i(0, 1, 0),
			new Point3i(1, -1, 0), new Point3i(1, 0, 0), new Point3i(1, 1, 0),
			new Point3i(-1, -1, 1), new Point3i(-1, 0, 1), new Point3i(-1, 1, 1),
			new Point3i(0, -1, 1), new Point3i(0, 1, 1),
			new Point3i(1, -1, 1), new Point3i(1, 0, 1), new Point3i(1, 1, 1)
	};
	/**
	 * From a volume cell to xz faces on its own y line and the next one, leaving out the cell's
	 * own two faces normal to y.
	 */
	private static final Point3i[] s_cellAdjXZ = {
			new Point3i(-1, 0, -1), new Point3i(0, 0, -1), new Point3i(1, 0, -1),
			new Point3i(-1, 0, 0), new Point3i(1, 0, 0),
			new Point3i(-1, 0, 1), new Point3i(0, 0, 1), new Point3i(1, 0, 1),
			new Point3i(-1, 1, -1), new Point3i(0, 1, -1), new Point3i(1, 1, -1),
			new Point3i(-1, 1, 0), new Point3i(1, 1, 0),
			new Point3i(-1, 1, 1), new Point3i(0, 1, 1), new Point3i(1, 1, 1)
	};
	/**
	 * From a volume cell to yz faces on its own x line and the next one, leaving out the cell's
	 * own two faces normal to x.
	 */
	private static final Point3i[] s_cellAdjYZ = {
			new Point3i(0, -1, -1), new Point3i(0, 0, -1), new Point3i(0, 1, -1),
			new Point3i(0, -1, 0), new Point3i(0, 1, 0),
			new Point3i(0, -1, 1), new Point3i(0, 0, 1), new Point3i(0, 1, 1),
			new Point3i(1, -1, -1), new Point3i(1, 0, -1), new Point3i(1, 1, -1),
			new Point3i(1, -1, 0), new Point3i(1, 1, 0),
			new Point3i(1, -1, 1), new Point3i(1, 0, 1), new Point3i(1, 1, 1)
	};
	/**
	 * The tables for xz and yz faces reuse the xy-face builders, rotated by the matching
	 * local-to-world matrix. Rotation changes which world normal a local face has, so the builder
	 * used for each target list is swapped. These fields must stay below the matrix fields: static
	 * fields initialize in order, and a null matrix would leave the offsets unrotated.
	 */
	private static final Point3i[] s_xyAdjCell = calcCellAdj(null);
	private static final Point3i[] s_xyAdjXY= calcXYAdj(null);
	private static final Point3i[] s_xyAdjXZ = calcXZAdj(null);
	private static final Point3i[] s_xyAdjYZ = calcYZAdj(null);
	private static final Point3i[] s_xzAdjCell = calcCellAdj(s_xzLWXform);
	private static final Point3i[] s_xzAdjXY= calcXZAdj(s_xzLWXform);
	private static final Point3i[] s_xzAdjXZ = calcXYAdj(s_xzLWXform);
	private static final Point3i[] s_xzAdjYZ = calcYZAdj(s_xzLWXform);
	private static final Point3i[] s_yzAdjCell = calcCellAdj(s_yzLWXform);
	private static final Point3i[] s_yzAdjXY= calcXZAdj(s_yzLWXform);
	private static final Point3i[] s_yzAdjXZ = calcYZAdj(s_yzLWXform);
	private static final Point3i[] s_yzAdjYZ = calcXYAdj(s_yzLWXform);

	/**
	 * Flood-fills from exactly one non-null seed across volume cells and all three face kinds,
	 * using the adjacency table of the kind being expanded, and returns the reached elements as
	 * one listing. Returns null when the seed was already visited or when the listing comes out
	 * empty.
	 */
	private CellListing getTouchingCells(
			Point3i cellSeed, 
			Point3i xySeed, 
			Point3i xzSeed, 
			Point3i yzSeed,
			Set<Point3i> visitedCell, 
			Set<Point3i> visitedXY, 
			Set<Point3i> visitedXZ, 
			Set<Point3i> visitedYZ
	) {
		// Scratch point reused by addAdjCells for each neighbour lookup.
		final Point3i zeroNormCell = new Point3i();
		// Deques are used as stacks through push and pop, so the search is depth first; the order
		// does not change which elements are reached.
		final Deque<Point3i> cellQ = new ArrayDeque<Point3i>();
		final Deque<Point3i> xyQ = new ArrayDeque<Point3i>();
		final Deque<Point3i> xzQ = new ArrayDeque<Point3i>();
		final Deque<Point3i> yzQ = new ArrayDeque<Point3i>();
		if (cellSeed != null) {
			if (!visitedCell.add(cellSeed)) {
				return null;
			}
			cellQ.push(cellSeed);
		} else if (xySeed != null) {
			if (!visitedXY.add(xySeed)) {
				return null;
			}
			xyQ.push(xySeed);
		} else if (xzSeed != null) {
			if (!visitedXZ.add(xzSeed)) {
				return null;
			}
			xzQ.push(xzSeed);
		} else if (yzSeed != null) {
			if (!visitedYZ.add(yzSeed)) {
				return null;
			}
			yzQ.push(yzSeed);
		} else {
			assert false;
		}
		final List<Point3i> cellOut = new ArrayList<Point3i>();
		final List<Point3i> xyOut = new ArrayList<Point3i>();
		final List<Point3i> xzOut = new ArrayList<Point3i>();
		final List<Point3i> yzOut = new ArrayList<Point3i>();
		while (!cellQ.isEmpty() || !xyQ.isEmpty() || !xzQ.isEmpty() || !yzQ.isEmpty()) {
			final Point3i z;
			final Point3i[] cellAdjCell;
			final Point3i[] cellAdjXY;
			final Point3i[] cellAdjXZ;
			final Point3i[] cellAdjYZ;
			// Volume cells are expanded before faces, but every popped element is checked against
			// all four kinds of neighbour.
			if (!cellQ.isEmpty()) {
				z = cellQ.pop();
				cellOut.add(z);
				cellAdjCell = s_cellAdjCell;
				cellAdjXY = s_cellAdjXY;
				cellAdjXZ = s_cellAdjXZ;
				cellAdjYZ = s_cellAdjYZ;
			} else if (!xyQ.isEmpty()) {
				z = xyQ.pop();
				xyOut.add(z);
				cellAdjCell = s_xyAdjCell;
				cellAdjXY = s_xyAdjXY;
				cellAdjXZ = s_xyAdjXZ;
				cellAdjYZ = s_xyAdjYZ;
			} else if (!xzQ.isEmpty()) {
				z = xzQ.pop();
				xzOut.add(z);
				cellAdjCell = s_xzAdjCell;
				cellAdjXY = s_xzAdjXY;
				cellAdjXZ = s_xzAdjXZ;
				cellAdjYZ = s_xzAdjYZ;
			} else {
				z = yzQ.pop();
				yzOut.add(z);
				cellAdjCell = s_yzAdjCell;
				cellAdjXY = s_yzAdjXY;
				cellAdjXZ = s_yzAdjXZ;
				cellAdjYZ = s_yzAdjYZ;
			}
			// Each call looks up neighbours only in the map of its own kind, so the table passed
			// must match that map.
			addAdjCells(z, cellAdjCell, visitedCell, cellQ, d_cells, zeroNormCell);
			addAdjCells(z, cellAdjXY, visitedXY, xyQ, d_xyCells.d_cells, zeroNormCell);
			addAdjCells(z, cellAdjXZ, visitedXZ, xzQ, d_xzCells.d_cells, zeroNormCell);
			addAdjCells(z, cellAdjYZ, visitedYZ, yzQ, d_yzCells.d_cells, zeroNormCell);
		}
		if (cellOut.isEmpty() && xyOut.isEmpty() && xzOut.isEmpty() && yzOut.isEmpty()) {
			return null;
		}
		final CellListing listing = new CellListing();
		listing.cell = getCellListings(cellOut);
		listing.xy = d_xyCells.getCellListings(xyOut);
		listing.xz = d_xzCells.getCellListings(xzOut);
		listing.yz = d_yzCells.getCellListings(yzOut);
		// Each cellOut entry yields one listing entry, so this null arises only when every
		// collected element was a face dropped by CellList.getCellListings for touching a filled
		// cell.
		if (listing.cell.length == 0 && listing.xy.length == 0 && listing.xz.length == 0 && listing.yz.length == 0) {
			return null;
		}
		return listing;
	}

	/**
	 * Pushes every neighbour z + offset that exists in cellMap and is not yet visited. The sum is
	 * formed in the shared scratch point, and a fresh copy is stored because the scratch changes
	 * on the next offset. Marking a key visited on push keeps it from being queued twice.
	 */
	private static void addAdjCells(
			Point3i z, 
			final Point3i[] cellAdj, 
			Set<Point3i> visitedCell, 
			final Deque<Point3i> cellQ, 
			final Map<Point3i, ?> cellMap, 
			final Point3i zeroNormCell
	) {
		for (final Point3i a: cellAdj) {
			zeroNormCell.add(z, a);
			if (cellMap.containsKey(zeroNormCell)) {
				if (!visitedCell.contains(zeroNormCell)) {
					final Point3i adjCell = new Point3i(zeroNormCell);
					visitedCell.add(adjCell);
					cellQ.push(adjCell);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Pair<Point3i, int[]>[] getCellListings() {
		return getCellListings(d_cells.keySet());
	}

	/**
	 * For each cell index, collects the ids of its six faces. A face on the cell's low side (same
	 * index) gives its minid, a face on the high side (index + 1 on that axis) gives its maxid,
	 * and a side with no face takes the cell's own id. Every index must be a key of d_cells,
	 * because its id is unboxed.
	 */
	@SuppressWarnings("unchecked")
	private Pair<Point3i, int[]>[] getCellListings(Collection<Point3i> ix) {
		Point3i zeroNormCell = new Point3i();
		final List<Pair<Point3i, int[]>> ret = new ArrayList<Pair<Point3i, int[]>>(ix.size());
		for (final Iterator<Point3i> iter = ix.iterator(); iter.hasNext();) {
			final Point3i i = iter.next();
			final int id = d_cells.get(i);
			// One scratch point serves all six lookups, so each get must finish before the point
			// is moved.
			zeroNormCell.set(i);
			Cell yz = d_yzCells.d_cells.get(zeroNormCell);
			Cell xz = d_xzCells.d_cells.get(zeroNormCell);
			Cell xy = d_xyCells.d_cells.get(zeroNormCell);
			zeroNormCell.set(i.x, i.y, i.z + 1);
			Cell xyUp = d_xyCells.d_cells.get(zeroNormCell);
			zeroNormCell.set(i.x, i.y + 1, i.z);
			Cell xzUp = d_xzCells.d_cells.get(zeroNormCell);
			zeroNormCell.set(i.x + 1, i.y, i.z);
			Cell yzUp = d_yzCells.d_cells.get(zeroNormCell);
			// Face ids in order: -x, +x, -y, +y, -z, +z
			int[] ids = new int[] {
					yz != null ? yz.minid : id,
					yzUp != null ? yzUp.maxid : id,
					xz != null ? xz.minid : id,
					xzUp != null ? xzUp.maxid : id,
					xy != null ? xy.minid : id,
					xyUp != null ? xyUp.maxid : id
			};
			// Collapses to one id only when all six agree. A cell with id 4 and no faces gives
			// {4}, while a top xy face with maxid 9 keeps all six: {4, 4, 4, 4, 4, 9}.
			if (areAllSame(ids)) {
				ids = new int[] { ids[0] };
			}
			ret.add(new Pair<Point3i, int[]>(i, ids));
		}
		return ret.toArray(new Pair[ret.size()]);
	}

	/**
	 * Needs a non-empty array, since it reads all[0].
	 */
	private static boolean areAllSame(final int[] all) {
		final int val = all[0];
		for (int i = 1; i < all.length; i++) {
			if (all[i] != val) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Stores a copy of the index because callers such as thicken pass a scratch point they keep
	 * changing.
	 */
	private void addCell(Point3i ix, Integer groupId) {
		d_cells.put(new Point3i(ix), groupId);
	}

	/** {@inheritDoc} */
	@Override
	public void rasterizePolygon(int groupId, Point3d... vertices) {
		// Adds 2 to the count of every face it touches, so surface polygons never change a face's
		// parity. thicken acts only on even faces and fill only on odd ones, which rasterizeSolid
		// produces by adding 1.
		rasterizeSimplePolygon(2, groupId, vertices);
	}

	/**
	 * len is the amount added to each touched face's count. The polygon is clipped to the grid box
	 * and cleaned of near-duplicate neighbours; anything left with fewer than three vertices, such
	 * as a polygon wholly outside the grid, adds nothing.
	 */
	public void rasterizeSimplePolygon(int len, int groupId, Point3d... vertices) {
		setCurrentGroup(groupId);
		vertices = clipPoly(vertices);
		vertices = deleteAdjacentDuplicates(EPSILON, vertices);
		if (vertices.length < 3) {
			return;
		}
		rasterizeClippedPoly(len, vertices);
	}

	/**
	 * Snaps a point to the nearest grid line on each axis, giving grid-line indices rather than
	 * cell indices.
	 */
	private Point3i getRoundedIx(final Point3d p) {
		return new Point3i(getRoundedCoord(d_xDiv, p.x), getRoundedCoord(d_yDiv, p.y), getRoundedCoord(d_zDiv, p.z));
	}

	/**
	 * Returns the index of the division nearest v, clamped to 0 or length - 1 when v lies outside
	 * the range. div must be sorted ascending for the binary search, and on a near tie within
	 * EPSILON the lower line wins.
	 */
	private static int getRoundedCoord(final double[] div, final double v) {
		final int x = Arrays.binarySearch(div, v);
		if (x < 0) {
			// Insertion point: for div {0, 1, 2} and v = 1.4 the search returns -3, so y = 2, and
			// since 0.4 <= 0.6 the result is 1.
			final int y = -(x + 1);
			if (y == 0) {
				return 0;
			}
			if (y == div.length) {
				return div.length - 1;
			}
			return theUtil.le(v - div[y - 1], div[y] - v, EPSILON) ? y - 1 : y;
		}
		return x;
	}

	/**
	 * Sign of a - b as -1, 0 or 1, giving the step direction along an axis without subtracting.
	 */
	private static int compareNorm(final int a, final int b) {
		if (a < b) {
			return -1;
		}
		if (a > b) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * Orders the endpoints by x, then y, then z before walking, so an edge shared by two polygons
	 * is stepped through the same cells whichever way each polygon lists it. The call below binds
	 * to the other overload because the Point3i and Point3d scratch arguments come in swapped
	 * order.
	 */
	private void rasterizeLineSeg(Point3d p1, Point3d p2, Point3i ix1, Point3i ix2, Point3i[] tmp1, Point3d tmpp, Point3i tmpi, ScanLineBoundsAdder adder) {
		if (p2.x < p1.x || (p2.x == p1.x && p2.y < p1.y) || (p2.x == p1.x && p2.y == p1.y && p2.z < p1.z)) {
			final Point3d p = p1;
			p1 = p2;
			p2 = p;
			final Point3i iix = ix1;
			ix1 = ix2;
			ix2 = iix;
		}
		rasterizeLineSeg(p1, p2, ix1, ix2, tmp1, tmpi, tmpp, adder);
	}

	/**
	 * Walks from grid point ix1 to ix2, moving one index along one axis per step and reporting
	 * each step (from, to) to adder. A walk takes |dx| + |dy| + |dz| steps, for example 3 from
	 * (0,0,0) to (2,1,0). With one axis left it steps along that axis; otherwise it compares
	 * squared distances from the projected segment to the two candidate next grid points and takes
	 * the nearer.
	 */
	private void rasterizeLineSeg(Point3d p1, Point3d p2, Point3i ix1, Point3i ix2, Point3i[] tmp1, Point3i tmpi, Point3d tmpp, ScanLineBoundsAdder adder) {
		final int dx = compareNorm(ix2.x, ix1.x);
		final int dy = compareNorm(ix2.y, ix1.y);
		final int dz = compareNorm(ix2.z, ix1.z);
		Point3i ix = ix1;
		tmpi.set(ix);
		while (!ix.equals(ix2)) {
			final boolean xd = ix.x != ix2.x;
			final boolean yd = ix.y != ix2.y;
			final boolean zd = ix.z != ix2.z;
			if (xd && !yd && !zd) {
				tmpi.x += dx;
			} else if (!xd && yd && !zd) {
				tmpi.y += dy;
			} else if (!xd && !yd && zd) {
				tmpi.z += dz;
			} else {
				// When x and y both differ, the xy projection chooses between an x step and a y
				// step. If z differs too, that result instead picks whether the xz or the yz
				// comparison below decides the step.
				boolean da = xd && yd;
				boolean db = xd && !yd && zd;
				boolean dc = !xd && yd && zd;
				if (da) {
					// Candidates are the grid points one step ahead in x or in y from the current
					// corner; ix.x + dx stays in range because the target index lies that way.
					final double xya = Inter2D.distSqToNearestPtOnLine2(p1.x, p1.y, p2.x, p2.y, d_xDiv[ix.x + dx], d_yDiv[ix.y]);
					final double xyb = Inter2D.distSqToNearestPtOnLine2(p1.x, p1.y, p2.x, p2.y, d_xDiv[ix.x], d_yDiv[ix.y + dy]);
					if (zd) {
						// Ties within 1e-12 favour the x side, here by routing to the xz
						// comparison.
						db = theUtil.le(xya, xyb, 1e-12);
						dc = !db;
					} else {
						if (theUtil.le(xya, xyb, 1e-12)) {
							tmpi.x += dx;
						} else {
							tmpi.y += dy;
						}
					}
				}
				if (db) {
					final double xzc = Inter2D.distSqToNearestPtOnLine2(p1.x, p1.z, p2.x, p2.z, d_xDiv[ix.x + dx], d_zDiv[ix.z]);
					final double xzd = Inter2D.distSqToNearestPtOnLine2(p1.x, p1.z, p2.x, p2.z, d_xDiv[ix.x], d_zDiv[ix.z + dz]);
					if (theUtil.le(xzc, xzd, 1e-12)) {
						tmpi.x += dx;
					} else {
						tmpi.z += dz;
					}
				}
				if (dc) {
					final double yze = Inter2D.distSqToNearestPtOnLine2(p1.y, p1.z, p2.y, p2.z, d_yDiv[ix.y + dy], d_zDiv[ix.z]);
					final double yzf = Inter2D.distSqToNearestPtOnLine2(p1.y, p1.z, p2.y, p2.z, d_yDiv[ix.y], d_zDiv[ix.z + dz]);
					if (theUtil.le(yze, yzf, 1e-12)) {
						tmpi.y += dy;
					} else {
						tmpi.z += dz;
					}
				}
			}
			if (adder != null) {
				adder.add(ix, tmpi);
			}
			// ix must stay a separate object from tmpi, which is advanced in place on the next
			// step.
			ix = new Point3i(tmpi);
		}
	}

	/**
	 * Turns a clipped polygon into face cells. It snaps vertices to grid lines, walks every edge
	 * including the closing one into a ScanLineBoundsAdder, sorts the scan lines, then fills in
	 * the local frame the adder chose. The three branches pass the division arrays, the face lists
	 * and the index and point matrices permuted to match that frame.
	 */
	private void rasterizeClippedPoly(int len, Point3d... vertices) {
		// min starts at the largest grid index and max at 0, so the first vertex sets both.
		final Point3i min = new Point3i(d_xDiv.length - 1, d_yDiv.length - 1, d_zDiv.length - 1);
		final Point3i max = new Point3i(0, 0, 0);

		final Point3i[] vix = new Point3i[vertices.length];
		for (int i = 0; i < vertices.length; i++) {
			final Point3i v = getRoundedIx(vertices[i]);
			vix[i] = v;
			if (v.x < min.x) {
				min.x = v.x;
			}
			if (v.x > max.x) {
				max.x = v.x;
			}
			if (v.y < min.y) {
				min.y = v.y;
			}
			if (v.y > max.y) {
				max.y = v.y;
			}
			if (v.z < min.z) {
				min.z = v.z;
			}
			if (v.z > max.z) {
				max.z = v.z;
			}
		}

		final Point3i[] scratch = new Point3i[] { new Point3i(), new Point3i(),
				new Point3i(), };
		final Point3i tmpi = new Point3i();
		final Point3d tmpp = new Point3d();
		final Plane3d plane = new Plane3d(vertices);

		final ScanLineBoundsAdder adder = new ScanLineBoundsAdder(plane, min, max);
		for (int i = 0; i < vertices.length; i++) {
			int j = (i + 1) % vertices.length;
			rasterizeLineSeg(vertices[i], vertices[j], vix[i], vix[j], scratch, tmpp, tmpi, adder);
		}
		adder.sortScans();

		// Align 0 uses the world frame. Align 1 treats world z as local y and world y as depth.
		// Align 2 treats world y and z as local x and y, and world x as depth.
		if (adder.d_planeAlign == 0) {
			rasterizeLocalPoly(len, d_currGroup, d_xDiv, d_yDiv, d_zDiv, plane, min.x, max.x, min.y, max.y, adder.xScanBounds, adder.yScanBounds, d_xyCells, d_xzCells, d_yzCells, s_xyLWXform, new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1));
		} else if (adder.d_planeAlign == 1) {
			rasterizeLocalPoly(len, d_currGroup, d_xDiv, d_zDiv, d_yDiv, plane, min.x, max.x, min.z, max.z, adder.xScanBounds, adder.yScanBounds, d_xzCells, d_xyCells, d_yzCells, s_xzLWXform, new Matrix3d(1, 0, 0, 0, 0, 1, 0, 1, 0));
		} else {
			rasterizeLocalPoly(len, d_currGroup, d_yDiv, d_zDiv, d_xDiv, plane, min.y, max.y, min.z, max.z, adder.xScanBounds, adder.yScanBounds, d_yzCells, d_xyCells, d_xzCells, s_yzLWXform, new Matrix3d(0, 0, 1, 1, 0, 0, 0, 1, 0));
		}
	}

	/**
	 * Fills the face cells of one polygon in a local frame whose depth is the polygon's thinnest
	 * axis. rasterId is the count increment. wdiv, rdiv and wodiv are the local x, y and depth
	 * divisions. srcCells holds faces normal to depth, dstCellsY faces normal to local x and
	 * dstCellsX faces normal to local y. Row spans are filled first and record depths in zs, which
	 * the column pass then reads.
	 */
	@SuppressWarnings("unchecked")
	private static void rasterizeLocalPoly(int rasterId, int groupId, final double[] wdiv, final double[] rdiv, final double[] wodiv, final Plane3d plane, int xmin, int xmax, int ymin, int ymax, final List<int[]>[] xScanBounds, final List<int[]>[] yScanBounds, CellList srcCells, CellList dstCellsX, CellList dstCellsY, Matrix3i lw, Matrix3d lwd) {
		Point3d tmpp = new Point3d();
		Point3d tmppl = new Point3d();
		Point3i[] lwmov = new Point3i[] { new Point3i(), new Point3i() };
		// zs[x - xmin + 1][y - ymin + 1] holds the depth index of the source face laid at local
		// column x and row y, or -1 where none was laid.
		int[][] zs = new int[xmax - xmin + 2][ymax - ymin + 2];
		for (int[] z : zs) {
			Arrays.fill(z, -1);
		}

		for (int i = 0; i < yScanBounds.length; i++) {
			final List<int[]> poses = yScanBounds[i];
			if (poses == null) {
				continue;
			}
			// Entries arrive sorted by local x, and consecutive pairs bound one span of row y;
			// each entry is {x, depth} where an edge crossed this row.
			final int y = ymin + i;
			assert poses.size() % 2 == 0;
			for (int j = 0; j + 1 < poses.size(); j += 2) {
				final int[] pos1 = poses.get(j);
				final int[] pos2 = poses.get(j + 1);
				final int x1 = pos1[0];
				final int z1 = pos1[1];
				final int x2 = pos2[0];
				final int z2 = pos2[1];
				final int dz = compareNorm(z2, z1);
				// Flat span: source faces from x1 up to but not including x2, all at depth z1.
				if (x1 != x2 && dz == 0) {
					for (int x = x1; x < x2; x++) {
						srcCells.addCell(rasterId, lw.transform(new Point3i(x, y, z1)), groupId, plane);
						zs[x - xmin + 1][y - ymin + 1] = z1;
					}
				} else if (x1 == x2 && dz != 0) {
					for (int z = z1; z != z2; z += dz) {
						dstCellsY.addCell(rasterId, lw.transform(new Point3i(x1, y, Math.min(z, z + dz))), groupId, plane);
					}
				} else if (x1 == x2 && dz == 0) {
					// done
				} else {
					// Staircase span: x only increases, since x2 > x1 after sorting, while depth
					// moves by dz. Each step tries an x move and a depth move, maps the grid point
					// reached at row y's midline to world, and takes the smaller plane.distance. A
					// move past its target coordinate is skipped. An x move lays a source face and
					// records its depth; a depth move lays a face normal to local x.
					lwmov[0].set(1, 0, 0);
					lwmov[1].set(0, 0, dz);
					int x = x1;
					int z = z1;
					tmpp.y = (rdiv[y] + rdiv[y + 1]) * 0.5;
					while (x != x2 || z != z2) {
						int closest = -1;
						double dist = Double.MAX_VALUE;
						for (int i1 = 0; i1 < lwmov.length; i1++) {
							final Point3i mov = lwmov[i1];
							final int x1p = x + mov.x;
							final int z1p = z + mov.z;
							if ((mov.x != 0 && x == x2) || (mov.z != 0 && z == z2)) {
								continue;
							}
							tmpp.x = wdiv[x1p];
							tmpp.z = wodiv[z1p];
							lwd.transform(tmpp, tmppl);
							final double distT = plane.distance(tmppl);
							// Ties within 1e-12 keep the x move, which is tried first.
							if (theUtil.lt(distT, dist, 1e-12)) {
								dist = distT;
								closest = i1;
							}
						}
						assert dist != Double.MAX_VALUE;
						if (closest == 0) {
							srcCells.addCell(rasterId, lw.transform(new Point3i(x, y, z)), groupId, plane);
							zs[x - xmin + 1][y - ymin + 1] = z;
						} else {
							dstCellsY.addCell(rasterId, lw.transform(new Point3i(x, y, Math.min(z, z + lwmov[closest].z))), groupId, plane);
						}
						x += lwmov[closest].x;
						z += lwmov[closest].z;
					}
				}
			}
		}
		// Column pass: for each local column x, pairs {y, depth} sorted by y are joined by walking
		// y upward. On each row the depth first moves to the source-face depth recorded in zs for
		// that column and row, or to the end depth on the last row. One face normal to local y is
		// laid per depth cell crossed, then y advances.
		for (int i = 0; i < xScanBounds.length; i++) {
			final List<int[]> poses = xScanBounds[i];
			if (poses == null) {
				continue;
			}
			final int x = xmin + i;
			assert poses.size() % 2 == 0;
			for (int j = 0; j + 1 < poses.size(); j += 2) {
				final int[] pos1 = poses.get(j);
				final int[] pos2 = poses.get(j + 1);
				final int y1 = pos1[0];
				final int z1 = pos1[1];
				final int y2 = pos2[0];
				final int z2 = pos2[1];
				int y = y1;
				int z = z1;
				while (y != y2 || z != z2) {
					int z2p;
					if (y == y2) {
						z2p = z2;
					} else {
						z2p = zs[x - xmin + 1][y - ymin + 1];
					}
					int dz = compareNorm(z2p, z);
					// zs must hold a depth here, so the row pass has to run first and must have
					// laid a source face at this column and row.
					assert z2p >= 0;
					if (dz != 0) {
						dstCellsX.addCell(rasterId, lw.transform(new Point3i(x, y, Math.min(z, z + dz))), groupId, plane);
						z += dz;
					} else {
						y++;
					}
				}
			}
		}
	}

	/**
	 * Combined index bounds of all face cells as {xmin, xmax, ymin, ymax, zmin, zmax}. With no
	 * faces the minimums stay Integer.MAX_VALUE and the maximums Integer.MIN_VALUE, so loops over
	 * these bounds run zero times.
	 */
	private int[] getFaceBounds() {
		final int[] minMax = new int[] {
				Integer.MAX_VALUE, Integer.MIN_VALUE,
				Integer.MAX_VALUE, Integer.MIN_VALUE,
				Integer.MAX_VALUE, Integer.MIN_VALUE
		};
		d_xyCells.getBounds(minMax);
		d_yzCells.getBounds(minMax);
		d_xzCells.getBounds(minMax);
		return minMax;
	}

	/** {@inheritDoc} */
	@Override
	public void thicken(final int rasterId) {
		// Gives every even-count face a one-cell-thick volume behind it, once per face
		// orientation, then drops internal faces. Each call passes the axis order (c, b, a) with a
		// as the face normal, the grid-line count along a, and the face lists normal to a, b and c
		// in that order. The bounds follow for c, b and a.
		int[] minMax = getFaceBounds();
		thicken(rasterId, new int[] {0, 1, 2}, d_zDiv.length, d_xyCells, d_xzCells, d_yzCells, new int[] {minMax[0], minMax[1]}, new int[] { minMax[2], minMax[3] }, new int[] { minMax[4], minMax[5] });
		thicken(rasterId, new int[] {0, 2, 1}, d_yDiv.length, d_xzCells, d_xyCells, d_yzCells, new int[] { minMax[0], minMax[1] }, new int[] { minMax[4], minMax[5] }, new int[] { minMax[2], minMax[3] });
		thicken(rasterId, new int[] {1, 2, 0}, d_xDiv.length, d_yzCells, d_xyCells, d_xzCells, new int[] { minMax[2], minMax[3] }, new int[] { minMax[4], minMax[5] }, new int[] { minMax[0], minMax[1] });
		removeInternalFaces();
	}
		
	/**
	 * Scans every grid index in the bounds, with c fastest and a slowest. A face normal to a is
	 * thickened only if its count is even and neither cell beside it is filled. The new cell goes
	 * on the side its distances point to. The face and the five other faces of that cell each get
	 * one phantom count.
	 */
	private void thicken(final int rasterId, final int[] low2bnd2mw, final int maxZ, final CellList retY, final CellList siZ, final CellList retX, final int[] aotrbnd, final int[] botarbnd, final int[] arotbnd) {
		final Integer ixKey = rasterId;
		final int[] add = new int[3];
		final Point3i tmp1 = new Point3i();
		for (int a = arotbnd[0]; a <= arotbnd[1]; a++) {
			for (int b = botarbnd[0]; b <= botarbnd[1]; b++) {
				for (int c = aotrbnd[0]; c <= aotrbnd[1]; c++) {
					swizzle(low2bnd2mw, c, b, a, add, tmp1);
					Cell cellLeftOut = retY.d_cells.get(tmp1);
					// Odd counts come from solid faces or from earlier thickening, and those faces
					// are skipped.
					if (cellLeftOut == null || cellLeftOut.count % 2 != 0) {
						continue;
					}
					boolean exists = d_cells.containsKey(tmp1);
					// The cell on the low side of grid line a has index a - 1.
					swizzle(low2bnd2mw, c, b, a - 1, add, tmp1);
					boolean topExists = d_cells.containsKey(tmp1);
					if (exists || topExists) {
						continue;
					}
					final int id;
					final int outside;
					// At the first grid line the cell grows upward and at the last downward, so it
					// stays inside the grid. Otherwise it grows toward the sign shared by both
					// recorded distances, or, when the signs differ, toward the larger magnitude,
					// with ties going up. Growing up takes maxid; growing down takes minid.
					if (a == 0) {
						outside = 1;
						id = cellLeftOut.maxid;
					} else if (a == maxZ - 1) {
						outside = -1;
						id = cellLeftOut.minid;
					} else if (cellLeftOut.maxdist >= 0 && cellLeftOut.mindist >= 0) {
						outside = 1;
						id = cellLeftOut.maxid;
					} else if (cellLeftOut.maxdist <= 0 && cellLeftOut.mindist <= 0) {
						outside = -1;
						id = cellLeftOut.minid;
					} else {
						if (Math.abs(cellLeftOut.maxdist) >= Math.abs(cellLeftOut.mindist)) {
							outside = 1;
							id = cellLeftOut.maxid;
						} else {
							outside = -1;
							id = cellLeftOut.minid;
						}
					}
					cellLeftOut.addPhantom();
					swizzle(low2bnd2mw, c, b, a + outside, add, tmp1);
					retY.addPhantom(tmp1, id);
					int na = outside < 0 ? a + outside : a;
					swizzle(low2bnd2mw, c, b, na, add, tmp1);
					retX.addPhantom(tmp1, id);
					siZ.addPhantom(tmp1, id);
					swizzle(low2bnd2mw, c + 1, b, na, add, tmp1);
					retX.addPhantom(tmp1, id);
					swizzle(low2bnd2mw, c, b + 1, na, add, tmp1);
					siZ.addPhantom(tmp1, id);
					// A face shared by two groups marks the new cell with rasterId instead of
					// choosing one of them.
					int bid = cellLeftOut.maxid != cellLeftOut.minid ? ixKey : cellLeftOut.maxid;
					swizzle(low2bnd2mw, c, b, na, add, tmp1);
					addCell(tmp1, bid);
				}
			}
		}
	}
	
	/**
	 * Writes c, b and a into the axis slots named by the permutation and loads the result into
	 * tmp1; with {0, 2, 1} and c = 3, b = 5, a = 7 it gives (3, 7, 5).
	 */
	private static void swizzle(final int[] low2bnd2mw, final int c, final int b, final int a, final int[] add, final Point3i tmp1) {
		swizzle(low2bnd2mw, c, b, a, add);
		tmp1.set(add);
	}

	private static void swizzle(final int[] low2bnd2mw, final int c, final int b, final int a, final int[] add) {
		add[low2bnd2mw[0]] = c;
		add[low2bnd2mw[1]] = b;
		add[low2bnd2mw[2]] = a;
	}

	/**
	 * Fills volume cells between pairs of odd-count xy faces along z, column by column. Crossings
	 * pair up from the bottom: odd faces at z = 2 and z = 5 fill cells 2, 3 and 4, and a third odd
	 * face starts a new span. Cells already filled keep their id.
	 */
	public void fill(final int rasterId) {
		final Integer rasterKey = rasterId;
		final Point3i tmp1 = new Point3i();
		int[] minMax = getFaceBounds();
		// x walks the y bounds and y walks the x bounds, so tmp1.set(y, x, z) puts them back in
		// world order.
		for (int x = minMax[2]; x <= minMax[3]; x++) {
			for (int y = minMax[0]; y <= minMax[1]; y++) {
				int zStart = -1;
				for (int z = minMax[4]; z <= minMax[5]; z++) {
					tmp1.set(y, x, z);
					Cell rasterIds = d_xyCells.d_cells.get(tmp1);
					if (rasterIds == null || rasterIds.count % 2 == 0) {
						continue;
					}
					if (zStart == -1) {
						zStart = z;
					} else {
						for (int z2 = zStart; z2 < z; z2++) {
							final Point3i cellIx = new Point3i(y, x, z2);
							if (!d_cells.containsKey(cellIx)) {
								d_cells.put(cellIx, rasterKey);
							}
						}
						zStart = -1;
					}
				}
			}
		}
	}
	
	/**
	 * Integer 3x3 matrix used only as an axis permutation between a local frame and world indices.
	 */
	private static class Matrix3i {
		private int m00, m01, m02;
		private int m10, m11, m12;
		private int m20, m21, m22;

		public Matrix3i(int m00, int m01, int m02, int m10, int m11, int m12, int m20, int m21, int m22) {
			super();
			this.m00 = m00;
			this.m01 = m01;
			this.m02 = m02;
			this.m10 = m10;
			this.m11 = m11;
			this.m12 = m12;
			this.m20 = m20;
			this.m21 = m21;
			this.m22 = m22;
		}

		/**
		 * Overwrites p in place and returns it. All three products are computed from the old
		 * components before set writes them, so a caller that needs the input intact must pass a
		 * fresh point.
		 */
		public <T extends Tuple3i> T transform(T p) {
			p.set(
					m00 * p.x + m01 * p.y + m02 * p.z,
					m10 * p.x + m11 * p.y + m12 * p.z,
					m20 * p.x + m21 * p.y + m22 * p.z
			);
			return p;
		}
	}

	/**
	 * Each offset is the face normal, pointing from the cell behind a face to the cell that shares
	 * its index.
	 */
	public void removeInternalFaces() {
		// Drops faces that lie between two filled cells.
		removeInternalFaces(d_xyCells, new int[] { 0, 0, 1 });
		removeInternalFaces(d_xzCells, new int[] { 0, 1, 0 });
		removeInternalFaces(d_yzCells, new int[] { 1, 0, 0 });
	}
	
	/**
	 * Deletes a face when both the cell with its index and the cell one step back along the normal
	 * are filled. The iterator's remove allows deletion during the scan, and only face lists
	 * change.
	 */
	private void removeInternalFaces(CellList cells, int[] subComp) {
		Point3i forSub = new Point3i();
		for (final Iterator<Map.Entry<Point3i, Cell>> iter = cells.d_cells.entrySet().iterator(); iter.hasNext();) {
			final Map.Entry<Point3i, Cell> i = iter.next();
			final boolean containsCentr = d_cells.containsKey(i.getKey());
			forSub.set(i.getKey().x - subComp[0], i.getKey().y - subComp[1], i.getKey().z - subComp[2]);
			final boolean containsAbove = d_cells.containsKey(forSub);
			if (containsCentr && containsAbove) {
				iter.remove();
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void rasterizeSolid(final int groupId, final int[] rasterId, final Point3d[][] faces) {
		// Rasterizes a closed solid. Faces are clipped to the grid box, with caps added where the
		// box cuts the solid, and each face is rasterized with increment 1 under its own id from
		// rasterId. fill then marks cells between odd faces with groupId, and internal faces are
		// removed. rasterId needs one entry per face.
		final Pair<Point3d[][], int[]> clipped = clipVolume(faces, rasterId, groupId);
		if (clipped == null) {
			return;
		}
		final Point3d[][] clippedFaces = clipped.v1;
		final int[] clippedRasterId = clipped.v2;
		for (int i = 0; i < clippedFaces.length; i++) {
			setCurrentGroup(clippedRasterId[i]);
			rasterizeClippedPoly(1, clippedFaces[i]);
		}
		fill(groupId);
		removeInternalFaces();
	}

	private Pair<Point3d[][], int[]> clipVolume(Point3d[][] faces, int[] rasterId, final int groupId) {
		// A fixed seed makes the random ray directions, and so the inside tests, repeat exactly
		// for the same input.
		final Random r = new Random(1);
		Point3d[][] clippedFaces = faces;
		Plane3d[] facePlanes = null;
		for (final ConvexPolygon poly: d_rastVolume.d_polys) {
			final List<Integer> newRasterId = new ArrayList<Integer>(rasterId.length);
			final List<Point3d[]> clippedFaceList = new ArrayList<Point3d[]>(faces.length);
			final List<Point3d> segStarts = new ArrayList<Point3d>();
			for (int i = 0; i < faces.length; i++) {
				Point3d[] feces = faces[i];
				Point3d[] clippedFace = clipPolyToPoly(segStarts, poly, feces);
				clippedFace = deleteAdjacentDuplicates(EPSILON, clippedFace);
				if (clippedFace.length < 3) {
					continue;
				}
				clippedFaceList.add(clippedFace);
				newRasterId.add(rasterId[i]);
			}
			// Nothing was cut on this box face and no face survived clipping, so an empty result
			// is returned at once.
			if (segStarts.isEmpty()) {
				if (clippedFaceList.isEmpty()) {
					return new Pair<Point3d[][], int[]>(new Point3d[][]{}, new int[]{});
				}
			} else {
				// Clip points are expected in pairs, with each consecutive pair forming one cut
				// segment on the box plane.
				assert segStarts.size() % 2 == 0;
				final List<LineSeg3D> segs = new ArrayList<LineSeg3D>(segStarts.size() / 2);
				for (int i = 0; i + 1 < segStarts.size(); i += 2) {
					final Point3d p1 = segStarts.get(i);
					final Point3d p2 = segStarts.get(i + 1);
					segs.add(new LineSeg3D(p1, p2));
				}
				final Model m = new Model();
				m.addFace(0, poly.d_plane, segs);
				// Planes for the inside tests are computed once, the first time the model yields
				// faces. Faces without a plane are dropped from that set so that clippedFaces and
				// facePlanes stay index-aligned.
				if (facePlanes == null && !m.getFaces().isEmpty()) {
					final List<Plane3d> facePlanesL = new ArrayList<Plane3d>(clippedFaces.length);
					final List<Point3d[]> clippedFaceL = new ArrayList<Point3d[]>(clippedFaces.length);
					for (int i = 0; i < clippedFaces.length; i++) {
						Point3d[] face = clippedFaces[i];
						final Plane3d plane3d = Util3D.simplePolygonPlane(Arrays.asList(face));
						if (plane3d != null) {
							facePlanesL.add(plane3d);
							clippedFaceL.add(face);
						}
					}
					facePlanes = facePlanesL.toArray(new Plane3d[facePlanesL.size()]);
					clippedFaces = clippedFaceL.toArray(new Point3d[clippedFaceL.size()][]);
				}
				for (final Face face: m.getFaces()) {
					if (faceInSolid(m, face, clippedFaces, facePlanes, r)) {
						final Point3d[] points = toPointFace(face);
						if (points.length < 3) {
							continue;
						}
						clippedFaceList.add(points);
						newRasterId.add(groupId);
					}
				}
				// Faces and ids are replaced by the clipped faces plus caps, so the next box face
				// clips this result.
				faces = clippedFaceList.toArray(new Point3d[clippedFaceList.size()][]);
				rasterId = theUtil.toIntArray(newRasterId);
			}
		}
		return new Pair<Point3d[][], int[]>(faces, rasterId);
	}
	
	/**
	 * Flattens a model face into vertices, taking the first vertex of each edge use loop by loop
	 * and repeating each loop's start after it. The cyclic duplicate check then drops a repeat
	 * that is followed by an equal point, such as a single loop's closing repeat.
	 */
	private static Point3d[] toPointFace(final Face face) {
		final List<Point3d> ps = new ArrayList<Point3d>();
		for (final FaceLoop loop: face.edgeLoops) {
			for (final EdgeUse edge: loop.edges) {
				ps.add(edge.v1().loc);
			}
			if (!loop.edges.isEmpty()) {
				ps.add(loop.edges.get(0).v1().loc);
			}
		}
		final Point3d[] pArr = ps.toArray(new Point3d[ps.size()]);
		return deleteAdjacentDuplicates(EPSILON, pArr);
	}

	/**
	 * Parity test: casts a ray in a random direction from an interior point of the face and counts
	 * the solid faces it hits ahead; an odd count means inside. A hit at the start point within
	 * 1e-6 counts as inside, and a face with no interior point is outside. faces and facePlanes
	 * must be index-aligned.
	 */
	private static boolean faceInSolid(Model m, Face face, final Point3d[][] faces, final Plane3d[] facePlanes, final Random r) {
		final Point3d p = m.findPointInFace(face);
		if (p == null) {
			return false;
		}
		final Vector3d dir = newRandomVec3D(r);
		int hitCount = 0;
		for (int i = 0; i < faces.length; i++) {
			Point3d[] feces = faces[i];
			final double dist = isect(p, dir, feces, facePlanes[i], r);
			if (Double.isNaN(dist)) {
				continue;
			}
			Point3d end = Util3D.linePoint(p, dir, dist);
			if (end.epsilonEquals(p, 1e-6)) {
				return true;
			}
			hitCount++;
		}
		return hitCount % 2 != 0;
	}
	
	/**
	 * Ray parameter at which p + t*dir meets the face's plane. It is NaN when the plane call gives
	 * NaN, when the hit lies behind p by more than 1e-6, or when the hit falls outside the
	 * polygon.
	 */
	private static double isect(final Point3d p, final Vector3d dir, final Point3d[] poly, final Plane3d plane, final Random r) {
		final double distL = Inter3D.linePlaneIntersectionT(p, dir, plane, 1e-6);
		if (Double.isNaN(distL) || theUtil.lt0(distL, 1e-6)) {
			return Double.NaN;
		}
		final Point3d end = Util3D.linePoint(p, dir, distL);
		return pointInFace(end, poly, plane, r) ? distL : Double.NaN;
	}

	/**
	 * 2D parity test inside the face's plane. A random direction is projected onto the plane to
	 * give an in-plane ray from p, and its crossings with polygon edges at non-negative parameter
	 * are counted; an odd count means inside. A crossing at parameter 0 within 1e-6 puts p on the
	 * boundary, which counts as inside.
	 */
	private static boolean pointInFace(final Point3d p, final Point3d[] feces, final Plane3d plane, final Random r) {
		final Vector3d planeNorm = plane.getNormal();
		Vector3d rndNorm = newRandomVec3D(r);
		rndNorm.normalize();
		// Redraws up to three times while the direction exactly equals the plane normal.
		for (int i = 0; i < 3 && rndNorm.equals(planeNorm); i++) {
			rndNorm = newRandomVec3D(r);
			rndNorm.normalize();
		}
		final Point3d projPlane = plane.projectOntoPlane(Util3D.add(p, rndNorm));
		// Turns the projected point back into a direction from p that lies in the plane.
		rndNorm.sub(projPlane, p);
		rndNorm.normalize();
		int crossings = 0;
		final double[] lineTs = new double[2];
		for (int i = 0; i < feces.length; i++) {
			final Point3d z1 = feces[i];
			final Point3d z2 = feces[(i + 1) % feces.length];
			final boolean isect = Inter3D.copLineLineSeg(p, rndNorm, z1, z2, lineTs, 1e-6, 1e-6);
			if (isect && theUtil.ge0(lineTs[0], 1e-6)) {
				if (theUtil.eq0(lineTs[0], 1e-6)) {
					return true;
				}
				crossings++;
			}
		}
		return crossings % 2 != 0;
	}
	
	/**
	 * Uniform in [-1, 1).
	 */
	private static double randomVecComp(final Random r) {
		return r.nextDouble() * 2 - 1;
	}
	
	/**
	 * Components are uniform in [-1, 1) and not normalised, so callers normalise when they need
	 * unit length.
	 */
	private static Vector3d newRandomVec3D(final Random r) {
		return new Vector3d(
				randomVecComp(r),
				randomVecComp(r),
				randomVecComp(r)
		);
	}

	/**
	 * Clips a polygon against the six box faces in turn; the result can have fewer than three
	 * vertices, or none, when the polygon lies outside.
	 */
	private Point3d[] clipPoly(final Point3d... poly) {
		Point3d[] cur = poly;
		for (final ConvexPolygon rastVolume: d_rastVolume.d_polys) {
			cur = clipPolyToPoly(null, rastVolume, cur);
		}
		return cur;
	}

	/**
	 * One clip pass against the plane of clipPoly. Vertices on the kept side within 1e-6 stay, and
	 * each edge whose ends fall on opposite sides adds its intersection point, which is also
	 * appended to segStart when that list is given. A square with one corner cut off comes out
	 * with five vertices.
	 */
	private static Point3d[] clipPolyToPoly(final List<Point3d> segStart, final ConvexPolygon clipPoly, Point3d... poly) {
		final List<Point3d> clippedPoly = new LinkedList<Point3d>();
		for (int i = 0; i < poly.length; i++) {
			final Point3d p1 = poly[i];
			final Point3d p2 = poly[(i + 1) % poly.length];
			final boolean front1 = theUtil.ge0(clipPoly.d_plane.dot(p1), 1e-6);
			final boolean front2 = theUtil.ge0(clipPoly.d_plane.dot(p2), 1e-6);
			if (front1) {
				clippedPoly.add(p1);
			}
			// if both front or both back don't add clipped edge
			if (front1 && front2 || (!front1 && !front2)) {
				continue;
			}
			final Point3d clip = new Point3d();
			// Tolerance 0 here; an edge that the intersection call rejects simply adds no point.
			if (Inter3D.linePlaneIntersection(clip, p1, p2, clipPoly.d_plane, 0)) {
				clippedPoly.add(clip);
				if (segStart != null) {
					segStart.add(clip);
				}
			}
		}
		return clippedPoly.toArray(new Point3d[clippedPoly.size()]);
	}

	/**
	 * Removes each element equal to its cyclic successor, so the last element is compared with the
	 * first. The input array is returned unchanged when nothing was removed. If every element is
	 * equal, all are removed and the result is empty.
	 */
	private static <T> T[] deleteAdjacentDuplicates(final Class<T> cl, T... points) {
		if (points.length <= 1) {
			return points;
		}
		List<T> ts = new ArrayList<T>(points.length);
		for (int i = 0; i < points.length; i++) {
			T t = points[i];
			final T next = points[(i + 1) % points.length];
			if (t.equals(next)) {
				continue;
			}
			ts.add(t);
		}
		if (ts.size() != points.length) {
			// Builds an array of type cl, since a generic T[] cannot be created directly.
			points = ts.toArray((T[])Array.newInstance(cl, ts.size()));
		}
		return points;
	}

	/**
	 * Same rule as the generic version, but using epsilonEquals, which needs each coordinate
	 * within epsil of the next point's. Callers reject results with fewer than three vertices,
	 * which covers a polygon collapsed to one point and emptied here.
	 */
	private static Point3d[] deleteAdjacentDuplicates(double epsil, Point3d... points) {
		if (points.length <= 1) {
			return points;
		}
		List<Point3d> ts = new ArrayList<Point3d>(points.length);
		for (int i = 0; i < points.length; i++) {
			Point3d t = points[i];
			final Point3d next = points[(i + 1) % points.length];
			if (t.epsilonEquals(next, epsil)) {
				continue;
			}
			ts.add(t);
		}
		if (ts.size() != points.length) {
			points = ts.toArray(new Point3d[ts.size()]);
		}
		return points;
	}

	/**
	 * Collects the grid steps of a polygon's edges into scan-line buckets in a 2D local frame
	 * whose depth is the axis of smallest index extent.
	 */
	private class ScanLineBoundsAdder {
		private final Plane3d d_plane;
		private final int d_planeAlign;
		private final Point3i d_min;
		private final Point3i d_max;
		/**
		 * xScanBounds[i] holds {local y, depth} for steps along local x in column xmin + i;
		 * yScanBounds[i] holds {local x, depth} for steps along local y that cross row ymin + i.
		 */
		private final List<int[]>[] xScanBounds;
		private final List<int[]>[] yScanBounds;
		private final Comparator<int[]> d_comp = new Comparator<int[]>() {
			@Override
            public int compare(final int[] o1, final int[] o2) {
	            // Subtraction cannot overflow here, since entries are grid indices.
	            return o1[0] - o2[0];
            }
		};

		@SuppressWarnings("unchecked")
		public ScanLineBoundsAdder(final Plane3d plane, final Point3i min, final Point3i max) {
			d_plane = plane;
			d_min = min;
			d_max = max;
			// Extents count the cells between the min and max grid lines, so each bucket array has
			// one slot per column or row.
			final int width = max.x - min.x;
			final int length = max.y - min.y;
			final int height = max.z - min.z;

			int plAlign;
			// Ties go to the earlier alignment: extents 4, 1, 1 give 0 (depth z), while 3, 1, 2
			// give 1 (depth y).
			if (height <= width && height <= length) {
				plAlign = 0;
				xScanBounds = new ArrayList[width];
				yScanBounds = new ArrayList[length];
			} else if (length <= width && length <= height) {
				plAlign = 1;
				xScanBounds = new ArrayList[width];
				yScanBounds = new ArrayList[height];
			} else {
				plAlign = 2;
				xScanBounds = new ArrayList[length];
				yScanBounds = new ArrayList[height];
			}
			d_planeAlign = plAlign;
		}

		/**
		 * Maps a world step into local (x, y, depth) and files it. A move in local y goes in the
		 * lower row's bucket with p1's x and depth, a move in local x goes in the lower column's
		 * bucket, and a depth-only move is dropped. Steps from rasterizeLineSeg change one
		 * coordinate, so at most one branch applies.
		 */
		public void add(final Point3i p1, final Point3i p2) {
			final int x1, x2, ymin, y1, z1, y2, xmin;
			switch (d_planeAlign) {
				case 0:
					x1 = p1.x;
					y1 = p1.y;
					z1 = p1.z;
					x2 = p2.x;
					y2 = p2.y;
					xmin = d_min.x;
					ymin = d_min.y;
					break;
				case 1:
					x1 = p1.x;
					y1 = p1.z;
					z1 = p1.y;
					x2 = p2.x;
					y2 = p2.z;
					xmin = d_min.x;
					ymin = d_min.z;
					break;
				default:
					x1 = p1.y;
					y1 = p1.z;
					z1 = p1.x;
					x2 = p2.y;
					y2 = p2.z;
					xmin = d_min.y;
					ymin = d_min.z;
					break;
			}
			if (y1 != y2) {
				final int idx = Math.min(y1, y2) - ymin;
				List<int[]> scan = yScanBounds[idx];
				if (scan == null) {
					scan = new ArrayList<int[]>(2);
					yScanBounds[idx] = scan;
				}
				scan.add(new int[] {x1, z1});
			} else if (x1 != x2) {
				final int idx = Math.min(x1, x2) - xmin;
				List<int[]> scan = xScanBounds[idx];
				if (scan == null) {
					scan = new ArrayList<int[]>(2);
					xScanBounds[idx] = scan;
				}
				scan.add(new int[] {y1, z1});
			}
		}

		/**
		 * Sorts every bucket by its first entry so rasterizeLocalPoly can pair neighbours into
		 * spans; it must run after all edges are added.
		 */
		public void sortScans() {
			sortScans(xScanBounds);
			sortScans(yScanBounds);
		}

		private void sortScans(List<int[]>[] scanBounds) {
			for (int k = 0; k < scanBounds.length; k++) {
				List<int[]> sort = scanBounds[k];
				if (sort == null) {
					continue;
				}
				// Arrays.sort on objects is stable, so entries at equal positions keep their
				// insertion order.
				int[][] st = sort.toArray(new int[sort.size()][]);
				Arrays.sort(st, d_comp);
				sort = new ArrayList<int[]>(st.length);
				for (int i = 0; i < st.length; i++) {
					sort.add(st[i]);
				}
				scanBounds[k] = sort;
			}
		}
	}
	
	/**
	 * Holds the six box faces that polygons are clipped against.
	 */
	private static class ConvexVolume {
		public final ConvexPolygon[] d_polys;

		public ConvexVolume(final ConvexPolygon[] polys) {
			d_polys = polys;
		}
	}
	
	/**
	 * Face cells of one orientation. d_dir is their normal, and d_adds marks the two in-plane axes
	 * with 1, so index + d_adds is the face's far corner.
	 */
	public class CellList {
		private final int[] d_adds;
		private final Vector3d d_dir;
		private Map<Point3i, Cell> d_cells;

		public CellList(final Dir dir) {
			switch (dir) {
				case X:
					d_dir = new Vector3d(1, 0, 0);
					d_adds = new int[] { 0, 1, 1 };
					break;
				case Y:
					d_dir = new Vector3d(0, 1, 0);
					d_adds = new int[] { 1, 0, 1 };
					break;
				default:
					d_dir = new Vector3d(0, 0, 1);
					d_adds = new int[] { 1, 1, 0 };
					break;
			}
			d_cells = new HashMap<Point3i, Cell>();
		}
		
		public void clear() {
			d_cells.clear();
		}

		@SuppressWarnings("unchecked")
		public Pair<Point3i, int[]>[] getCellListings() {
			return getCellListings(d_cells.keySet());
		}

		/**
		 * Lists faces with {minid, maxid}, skipping any face with a filled cell on either side:
		 * the cell sharing its index or the cell one step back along the normal. Each index must
		 * be a key of this list.
		 */
		@SuppressWarnings("unchecked")
		public Pair<Point3i, int[]>[] getCellListings(Collection<Point3i> ixCollection) {
			final Point3i xyz = new Point3i((int)d_dir.x, (int)d_dir.y, (int)d_dir.z);
			final Point3i tmp1 = new Point3i();
			final List<Pair<Point3i, int[]>> ret = new ArrayList<Pair<Point3i, int[]>>();
			for (final Iterator<Point3i> iter = ixCollection.iterator(); iter.hasNext();) {
				final Point3i ix = iter.next();
				final boolean b1 = Raster3D_V2.this.d_cells.containsKey(ix);
				tmp1.sub(ix, xyz);
				final boolean b2 = Raster3D_V2.this.d_cells.containsKey(tmp1);
				if (b1 || b2) {
					continue;
				}
				Cell cell = d_cells.get(ix);
				ret.add(new Pair<Point3i, int[]>(ix, new int[] { cell.minid, cell.maxid }));
			}
			return ret.toArray(new Pair[ret.size()]);
		}

		/**
		 * Signed distance along the normal from the face centre to the plane, taken as the line
		 * parameter from the midpoint of two opposite corners; a NaN result becomes 0. For an xy
		 * face at (i, j, k) the corners are (x[i], y[j], z[k]) and (x[i+1], y[j+1], z[k]). ix +
		 * d_adds must lie inside the division arrays.
		 */
		private double calcDist(Point3i ix, Plane3d plane) {
			final Point3d p1 = new Point3d(
					d_xDiv[ix.x],
					d_yDiv[ix.y],
					d_zDiv[ix.z]
			);
			final Point3d p2 = new Point3d(
					d_xDiv[ix.x + d_adds[0]],
					d_yDiv[ix.y + d_adds[1]],
					d_zDiv[ix.z + d_adds[2]]
			);
			final double dist = Inter3D.linePlaneIntersectionT(Util3D.getMidPoint(p1, p2), d_dir, plane, 1e-6);
			return Double.isNaN(dist) ? 0 : dist;
		}

		/**
		 * The first touch creates a Cell whose count is rasterId; later touches add rasterId and
		 * update the extremes. The key is copied because callers may reuse the point.
		 */
		public void addCell(final int rasterId, final Point3i ix, final int groupId, final Plane3d plane) {
			final double dist = calcDist(ix, plane);
			final Cell cell = d_cells.get(ix);
			if (cell == null) {
				final Cell newCell = new Cell(rasterId, groupId, dist);
				d_cells.put(new Point3i(ix), newCell);
			} else {
				cell.add(rasterId, groupId, dist);
			}
		}
		
		/**
		 * A phantom adds 1 to the count without changing ids or distances; a new face gets count
		 * 1, distance 0 and groupId for both ids.
		 */
		public void addPhantom(Point3i ix, int groupId) {
			final Cell cell = d_cells.get(ix);
			if (cell == null) {
				final Cell newCell = new Cell(1, groupId, 0);
				d_cells.put(new Point3i(ix), newCell);
			} else {
				cell.addPhantom();
			}
		}

		/**
		 * Widens minMaxes in place, laid out as {xmin, xmax, ymin, ymax, zmin, zmax}.
		 */
		public void getBounds(final int[] minMaxes) {
			for (Point3i ix: d_cells.keySet()) {
				if (ix.x < minMaxes[0]) minMaxes[0] = ix.x;
				if (ix.x > minMaxes[1]) minMaxes[1] = ix.x;
				if (ix.y < minMaxes[2]) minMaxes[2] = ix.y;
				if (ix.y > minMaxes[3]) minMaxes[3] = ix.y;
				if (ix.z < minMaxes[4]) minMaxes[4] = ix.z;
				if (ix.z > minMaxes[5]) minMaxes[5] = ix.z;
			}
		}
		
		/**
		 * Faces found only in other are stored as the other's Cell objects themselves, not copies;
		 * shared faces merge their counts and extremes.
		 */
		public void merge(CellList other) {
			for (final Iterator<Map.Entry<Point3i, Cell>> iter = other.d_cells.entrySet().iterator(); iter.hasNext();) {
				final Map.Entry<Point3i, Cell> v = iter.next();
				final Cell cell = d_cells.get(v.getKey());
				if (cell == null) {
					d_cells.put(v.getKey(), v.getValue());
				} else {
					cell.merge(v.getValue());
				}
			}
		}
	}
	
	/**
	 * Per-face record. count sums the increments from every polygon touching the face, and thicken
	 * and fill read its parity. minid and maxid are the groups whose planes lay at the smallest
	 * and largest distance along the normal.
	 */
	private static class Cell {
		public int minid;
		public int maxid;
		public double mindist;
		public double maxdist;
		public int count;

		public Cell(final int rasterId, final int groupId, final double dist) {
			maxid = groupId;
			minid = groupId;
			maxdist = dist;
			mindist = dist;
			count = rasterId;
		}

		/**
		 * dist >= maxdist replaces the max, so ties go to the newest group; only otherwise can a
		 * smaller dist replace the min. Example: created with id 3 at 0.5, adding id 7 at 0.2
		 * makes minid 7, and then id 9 at 0.5 makes maxid 9.
		 */
		public void add(final int rasterId, final int groupId, final double dist) {
			if (dist >= maxdist) {
				maxdist = dist;
				maxid = groupId;
			} else if (dist < mindist) {
				mindist = dist;
				minid = groupId;
			}
			count += rasterId;
		}
		
		public void addPhantom() {
			count++;
		}

		/**
		 * Ties on either extreme take the other cell's id, and the counts add.
		 */
		public void merge(Cell other) {
			if (other.maxdist >= maxdist) {
				maxdist = other.maxdist;
				maxid = other.maxid;
			}
			if (other.mindist <= mindist) {
				mindist = other.mindist;
				minid = other.minid;
			}
			count += other.count;
		}
	}

	/**
	 * Local column x and y with a depth range from localZBegin to localZEnd.
	 */
	private class FillRange {
		public int localx;
		public int localy;
		public int localZBegin;
		public int localZEnd;

		public FillRange(final int localx, final int localy, final int localZBegin, final int localZEnd) {
			this.localx = localx;
			this.localy = localy;
			this.localZBegin = localZBegin;
			this.localZEnd = localZEnd;
		}
	}
	
	/**
	 * Normal axis of a CellList's faces.
	 */
	private enum Dir {
		X, Y, Z
	}
}
