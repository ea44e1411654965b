/*
 * Converts polygon shells and closed solids into cells and cell faces of a rectilinear grid given
 * by three ascending division arrays. Filled cells live in d_cells keyed by cell index, and face
 * records live in three CellLists, one per face orientation, keyed by the grid line the face lies
 * on and the cell column it spans. Each polygon is clipped to the grid's box and its vertices are
 * snapped to grid vertices. Its edges are then traced as unit grid steps into a
 * ScanLineBoundsAdder, and rasterizeLocalPoly covers its interior with faces in whichever axis
 * plane it spreads over most. Solids then get a parity fill along Z from odd-count faces, either
 * path can thicken even-count faces into one-cell-thick volumes, and faces left between two filled
 * cells are dropped. getListings reports the result, optionally split into connected components by
 * a flood fill over fixed neighbour offset tables.
 */
package eltabex.geom.rasterization;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Tuple3i;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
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
 * Rasterizes polygons and solids onto an axis-aligned rectangular grid of cells and cell faces.
 * <br>
 * Per-cell face ids are listed in the order <br>
 * (-X,+X,-Y,+Y,-Z,+Z)<br>
 */
public class Raster3D_V2 implements IRaster3D {
    /**
     * Tolerance for treating neighbouring vertices as duplicates and for breaking ties when a
     * coordinate is rounded to the nearest division.
     */
    private static final double EPSILON = 1.0e-9;
    private static final Vector3d XPOS = new Vector3d(1.0, 0.0, 0.0);
    private static final Vector3d YPOS = new Vector3d(0.0, 1.0, 0.0);
    private static final Vector3d ZPOS = new Vector3d(0.0, 0.0, 1.0);

    /**
     * The six boundary polygons of the grid's box, rebuilt by setDivisions; clipPoly and
     * clipVolume clip every input polygon against their planes before rasterizing.
     */
    private ConvexVolume d_rastVolume;

    /**
     * Grid-line coordinates per axis; cell i spans div[i] to div[i+1], so n divisions give n-1
     * cells. getRoundedCoord binary-searches these arrays, so they must be ascending.
     */
    private double d_xDiv[];
    private double d_yDiv[];
    private double d_zDiv[];

    /**
     * Group id stamped on face records by rasterizeLocalPoly; rasterizeSimplePolygon and
     * rasterizeSolid set it before each polygon is traced.
     */
    private int d_currGroup;

    /**
     * Filled volume cells keyed by cell index, valued by group id. Keys are copied on insert,
     * except those taken over by merge, because callers pass reused scratch points.
     */
    private final Map<Point3i, Integer> d_cells;
    /**
     * Face records by orientation: d_xyCells holds faces normal to Z, d_xzCells normal to Y,
     * d_yzCells normal to X. An xy key (x,y,z) is the face on grid line zDiv[z] between cells z-1
     * and z, spanning cell column (x,y); the other two lists are keyed the same way along their
     * own axes.
     */
    private final CellList d_xyCells = new CellList(Dir.Z);
    private final CellList d_xzCells = new CellList(Dir.Y);
    private final CellList d_yzCells = new CellList(Dir.X);

    /**
     * Uses group 0 until a rasterize call sets another.
     */
    public Raster3D_V2(double[] xd, double[] yd, double[] zd) {
        this(xd, yd, zd, 0);
    }

    /**
     * d_cells has to exist before setDivisions runs, because setDivisions begins with clear(); the
     * three CellLists are already built by their field initialisers.
     */
    public Raster3D_V2(double[] xdiv, double[] ydiv, double[] zdiv, int group) {
        assert xdiv.length > 0 && ydiv.length > 0 && zdiv.length > 0;
        setCurrentGroup(group);
        d_cells = new HashMap<>();
        setDivisions(xdiv, ydiv, zdiv);
    }

    /**
     * Midpoints of consecutive divisions; for example {0, 1, 3} gives {0.5, 2}.
     */
    private static double[] getCenters(double[] divs) {
        double[] cen = new double[divs.length - 1];
        for (int i = 0; i < cen.length; i++) {
            cen[i] = (divs[i] + divs[i + 1]) * 0.5;
        }
        return cen;
    }

    /**
     * Drops all cells and faces, then installs the new divisions and rebuilds the clipping box
     * from their first and last values. If any array is null only the clearing happens, leaving
     * the previous divisions and box in place. The arrays are kept by reference, so the getters
     * return them and later changes by the caller reach this raster.
     */
    @Override
    public void setDivisions(double[] xd, double[] yd, double[] zd) {
        clear();
        if (xd == null || yd == null || zd == null) {
            return;
        }

        d_xDiv = xd;
        d_yDiv = yd;
        d_zDiv = zd;

        double minx = d_xDiv[0];
        double maxx = d_xDiv[d_xDiv.length - 1];

        double miny = d_yDiv[0];
        double maxy = d_yDiv[d_yDiv.length - 1];

        double minz = d_zDiv[0];
        double maxz = d_zDiv[d_zDiv.length - 1];
        assert minx <= maxx && miny <= maxy && minz <= maxz : "Inside out raster error";

        Point3d p111 = new Point3d(minx, miny, minz);
        Point3d p112 = new Point3d(minx, miny, maxz);
        Point3d p121 = new Point3d(minx, maxy, minz);
        Point3d p122 = new Point3d(minx, maxy, maxz);
        Point3d p211 = new Point3d(maxx, miny, minz);
        Point3d p212 = new Point3d(maxx, miny, maxz);
        Point3d p221 = new Point3d(maxx, maxy, minz);
        Point3d p222 = new Point3d(maxx, maxy, maxz);

        // Corner order fixes each box face's plane, whose sign clipPolyToPoly uses to decide which
        // side is kept; the faces come in (-X,+X,-Y,+Y,-Z,+Z) order.
        ConvexPolygon[] polys = new ConvexPolygon[6];
        polys[0] = new ConvexPolygon(true, p111, p121, p122, p112);
        polys[1] = new ConvexPolygon(true, p211, p212, p222, p221);
        polys[2] = new ConvexPolygon(true, p111, p112, p212, p211);
        polys[3] = new ConvexPolygon(true, p221, p222, p122, p121);
        polys[4] = new ConvexPolygon(true, p111, p211, p221, p121);
        polys[5] = new ConvexPolygon(true, p112, p122, p222, p212);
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
     * Empties cells and faces but keeps the divisions and clipping box.
     */
    @Override
    public void clear() {
        d_cells.clear();
        d_xyCells.clear();
        d_xzCells.clear();
        d_yzCells.clear();
    }

    /**
     * Only another Raster3D_V2 can be merged; anything else returns false with nothing changed.
     * Divisions are not compared; keys are used as they stand. Cell ids from the other raster
     * replace ours on equal keys, face records on equal keys are combined by Cell.merge, and face
     * entries absent here are taken over as the other raster's own key and Cell objects rather
     * than copies.
     */
    @Override
    public boolean merge(IRaster3D other) {
        if (!(other instanceof Raster3D_V2)) {
            return false;
        }
        Raster3D_V2 rast = (Raster3D_V2) other;
        d_cells.putAll(rast.d_cells);
        d_xyCells.merge(rast.d_xyCells);
        d_yzCells.merge(rast.d_yzCells);
        d_xzCells.merge(rast.d_xzCells);
        return true;
    }

    /**
     * Drops faces lying between two filled cells.
     */
    @Override
    public void finalizeData() {
        removeInternalFaces();
    }

    /**
     * Returns an empty array when nothing is stored. Without tagging, one listing holds every cell
     * and face. With tagging, each stored cell and then each xy, xz and yz face seeds a flood
     * fill; the four seen sets are shared across seeds, so an item already reached is skipped and
     * each item ends up in at most one listing.
     */
    @Override
    public CellListing[] getListings(boolean tagConnectedComps) {
        if (d_cells.isEmpty() && d_xyCells.d_cells.isEmpty() && d_xzCells.d_cells.isEmpty() && d_yzCells.d_cells.isEmpty()) {
            return new CellListing[0];
        }
        if (!tagConnectedComps) {
            CellListing cl = new CellListing();
            cl.cell = getCellListings();
            cl.xy = d_xyCells.getCellListings();
            cl.xz = d_xzCells.getCellListings();
            cl.yz = d_yzCells.getCellListings();
            return new CellListing[] { cl };
        }
        List<CellListing> cls = new ArrayList<>();
        Set<Point3i> seenCell = new HashSet<>();
        Set<Point3i> seenXY = new HashSet<>();
        Set<Point3i> seenXZ = new HashSet<>();
        Set<Point3i> seenYZ = new HashSet<>();
        for (Point3i cell : d_cells.keySet()) {
            CellListing cl = getTouchingCells(cell, null, null, null, seenCell, seenXY, seenXZ, seenYZ);
            if (cl != null) {
                cls.add(cl);
            }
        }
        for (Point3i cell : d_xyCells.d_cells.keySet()) {
            CellListing cl = getTouchingCells(null, cell, null, null, seenCell, seenXY, seenXZ, seenYZ);
            if (cl != null) {
                cls.add(cl);
            }
        }
        for (Point3i cell : d_xzCells.d_cells.keySet()) {
            CellListing cl = getTouchingCells(null, null, cell, null, seenCell, seenXY, seenXZ, seenYZ);
            if (cl != null) {
                cls.add(cl);
            }
        }
        for (Point3i cell : d_yzCells.d_cells.keySet()) {
            CellListing cl = getTouchingCells(null, null, null, cell, seenCell, seenXY, seenXZ, seenYZ);
            if (cl != null) {
                cls.add(cl);
            }
        }
        return cls.toArray(new CellListing[cls.size()]);
    }

    /**
     * Offsets from a cell to the 26 cells sharing a face, edge or corner with it.
     */
    private static final Point3i[] s_cellAdjCell = { new Point3i(-1, -1, -1), new Point3i(-1, 0, -1), new Point3i(-1, 1, -1), //
            new Point3i(0, -1, -1), new Point3i(0, 0, -1), new Point3i(0, 1, -1), //
            new Point3i(1, -1, -1), new Point3i(1, 0, -1), new Point3i(1, 1, -1), //
            new Point3i(-1, -1, 0), new Point3i(-1, 0, 0), new Point3i(-1, 1, 0), //
            new Point3i(0, -1, 0), new Point3i(0, 1, 0), //
            new Point3i(1, -1, 0), new Point3i(1, 0, 0), new Point3i(1, 1, 0), //
            new Point3i(-1, -1, 1), new Point3i(-1, 0, 1), new Point3i(-1, 1, 1), //
            new Point3i(0, -1, 1), new Point3i(0, 0, 1), new Point3i(0, 1, 1), //
            new Point3i(1, -1, 1), new Point3i(1, 0, 1), new Point3i(1, 1, 1) };

    /**
     * Offsets from a cell (x,y,z) to xy faces on its lower plane z and upper plane z+1 within the
     * surrounding 3x3 columns; the cell's own bottom and top faces, offsets (0,0,0) and (0,0,1),
     * are not among the 16 entries.
     */
    private static final Point3i[] s_cellAdjXY = { new Point3i(-1, -1, 0), new Point3i(-1, 0, 0), new Point3i(-1, 1, 0), //
            new Point3i(0, -1, 0), new Point3i(0, 1, 0), //
            new Point3i(1, -1, 0), new Point3i(1, 0, 0), new Point3i(1, 1, 0), //
            new Point3i(-1, -1, 1), new Point3i(-1, 0, 1), new Point3i(-1, 1, 1), //
            new Point3i(0, -1, 1), new Point3i(0, 1, 1), //
            new Point3i(1, -1, 1), new Point3i(1, 0, 1), new Point3i(1, 1, 1) };

    /**
     * Same pattern for xz faces on the cell's planes y and y+1, leaving out offsets (0,0,0) and
     * (0,1,0).
     */
    private static final Point3i[] s_cellAdjXZ = { new Point3i(-1, 0, -1), new Point3i(0, 0, -1), new Point3i(1, 0, -1), //
            new Point3i(-1, 0, 0), new Point3i(1, 0, 0), //
            new Point3i(-1, 0, 1), new Point3i(0, 0, 1), new Point3i(1, 0, 1), //
            new Point3i(-1, 1, -1), new Point3i(0, 1, -1), new Point3i(1, 1, -1), //
            new Point3i(-1, 1, 0), new Point3i(1, 1, 0), //
            new Point3i(-1, 1, 1), new Point3i(0, 1, 1), new Point3i(1, 1, 1) };

    /**
     * Same pattern for yz faces on the cell's planes x and x+1, leaving out offsets (0,0,0) and
     * (1,0,0).
     */
    private static final Point3i[] s_cellAdjYZ = { new Point3i(0, -1, -1), new Point3i(0, 0, -1), new Point3i(0, 1, -1), //
            new Point3i(0, -1, 0), new Point3i(0, 1, 0), //
            new Point3i(0, -1, 1), new Point3i(0, 0, 1), new Point3i(0, 1, 1), //
            new Point3i(1, -1, -1), new Point3i(1, 0, -1), new Point3i(1, 1, -1), //
            new Point3i(1, -1, 0), new Point3i(1, 1, 0), //
            new Point3i(1, -1, 1), new Point3i(1, 0, 1), new Point3i(1, 1, 1) };

    /**
     * Neighbour tables for faces are written once in xy-local form and mapped to the other
     * orientations by permutation matrices. The xy tables use the identity, passed as null so
     * xform returns the points unchanged.
     */
    private static final Matrix3i s_xyLWXform = new Matrix3i(1, 0, 0, 0, 1, 0, 0, 0, 1);
    /**
     * From an xy face (x,y,z): the 16 cells in the 3x3 layers z-1 and z other than the two cells
     * the face separates.
     */
    private static final Point3i[] s_xyAdjCell = calcCellAdj(null);
    /**
     * The eight xy faces around it in the same plane.
     */
    private static final Point3i[] s_xyAdjXY = calcXYAdj(null);
    /**
     * The 12 xz faces on lines y and y+1 spanning the cell layers z-1 and z, for columns x-1 to
     * x+1.
     */
    private static final Point3i[] s_xyAdjXZ = calcXZAdj(null);
    /**
     * The 12 yz faces on lines x and x+1 for rows y-1 to y+1, spanning the layers z-1 and z.
     */
    private static final Point3i[] s_xyAdjYZ = calcYZAdj(null);

    /**
     * Swaps local Y and Z, so (1,2,3) becomes (1,3,2); applied to the xy-form tables it yields the
     * xz-face tables, with the xy and xz roles exchanged.
     */
    private static final Matrix3i s_xzLWXform = new Matrix3i(1, 0, 0, 0, 0, 1, 0, 1, 0);
    private static final Point3i[] s_xzAdjCell = calcCellAdj(s_xzLWXform);
    private static final Point3i[] s_xzAdjXY = calcXZAdj(s_xzLWXform);
    private static final Point3i[] s_xzAdjXZ = calcXYAdj(s_xzLWXform);
    private static final Point3i[] s_xzAdjYZ = calcYZAdj(s_xzLWXform);

    /**
     * Maps local (a,b,c) to world (c,a,b), so (1,2,3) becomes (3,1,2); local xz-form tables then
     * give world xy faces, local yz-form tables world xz faces and local xy-form tables world yz
     * faces.
     */
    private static final Matrix3i s_yzLWXform = new Matrix3i(0, 0, 1, 1, 0, 0, 0, 1, 0);
    private static final Point3i[] s_yzAdjCell = calcCellAdj(s_yzLWXform);
    private static final Point3i[] s_yzAdjXY = calcXZAdj(s_yzLWXform);
    private static final Point3i[] s_yzAdjXZ = calcYZAdj(s_yzLWXform);
    private static final Point3i[] s_yzAdjYZ = calcXYAdj(s_yzLWXform);

    /**
     * Each call builds a fresh varargs array, so xform can overwrite its entries in place without
     * touching any other table.
     */
    private static Point3i[] calcCellAdj(Matrix3i xform) {
        return xform(xform, //
                new Point3i(-1, -1, -1), new Point3i(-1, 0, -1), new Point3i(-1, 1, -1), //
                new Point3i(0, -1, -1), new Point3i(0, 1, -1), //
                new Point3i(1, -1, -1), new Point3i(1, 0, -1), new Point3i(1, 1, -1), //
                new Point3i(-1, -1, 0), new Point3i(-1, 0, 0), new Point3i(-1, 1, 0), //
                new Point3i(0, -1, 0), new Point3i(0, 1, 0), //
                new Point3i(1, -1, 0), new Point3i(1, 0, 0), new Point3i(1, 1, 0));
    }

    private static Point3i[] calcXYAdj(Matrix3i xform) {
        return xform(xform, //
                new Point3i(-1, -1, 0), new Point3i(-1, 0, 0), new Point3i(-1, 1, 0), //
                new Point3i(0, -1, 0), new Point3i(0, 1, 0), //
                new Point3i(1, -1, 0), new Point3i(1, 0, 0), new Point3i(1, 1, 0));
    }

    private static Point3i[] calcXZAdj(Matrix3i xform) {
        return xform(xform, //
                new Point3i(-1, 0, -1), new Point3i(0, 0, -1), new Point3i(1, 0, -1), //
                new Point3i(-1, 0, 0), new Point3i(0, 0, 0), new Point3i(1, 0, 0), //
                new Point3i(-1, 1, -1), new Point3i(0, 1, -1), new Point3i(1, 1, -1), //
                new Point3i(-1, 1, 0), new Point3i(0, 1, 0), new Point3i(1, 1, 0));
    }

    private static Point3i[] calcYZAdj(Matrix3i xform) {
        return xform(xform, //
                new Point3i(0, -1, -1), new Point3i(0, 0, -1), new Point3i(0, 1, -1), //
                new Point3i(0, -1, 0), new Point3i(0, 0, 0), new Point3i(0, 1, 0), //
                new Point3i(1, -1, -1), new Point3i(1, 0, -1), new Point3i(1, 1, -1), //
                new Point3i(1, -1, 0), new Point3i(1, 0, 0), new Point3i(1, 1, 0));
    }

    /**
     * Transforms the given points in place and returns the same array; a null matrix means
     * identity.
     */
    private static Point3i[] xform(Matrix3i mat, Point3i... pts) {
        if (mat == null) {
            return pts;
        }
        for (int i = 0; i < pts.length; i++) {
            pts[i] = mat.transform(pts[i]);
        }
        return pts;
    }

    /**
     * Flood fill of one connected component starting from the single non-null seed among c, xy, xz
     * and yz. Returns null at once if an earlier component already claimed the seed. Each popped
     * item is recorded, and its neighbours in all four maps, taken from the offset tables for its
     * own kind, are pushed if stored and not yet seen. Cells are popped before faces, which
     * changes only the visiting order, not the set found.
     */
    private CellListing getTouchingCells(Point3i c, Point3i xy, Point3i xz, Point3i yz, Set<Point3i> seenC, Set<Point3i> seenXY,
            Set<Point3i> seenXZ, Set<Point3i> seenYZ) {
        Deque<Point3i> cellStack = new ArrayDeque<>();
        Deque<Point3i> xyStack = new ArrayDeque<>();
        Deque<Point3i> xzStack = new ArrayDeque<>();
        Deque<Point3i> yzStack = new ArrayDeque<>();
        if (c != null) {
            if (!seenC.add(c)) {
                return null;
            } else {
                cellStack.push(c);
            }
        } else if (xy != null) {
            if (!seenXY.add(xy)) {
                return null;
            } else {
                xyStack.push(xy);
            }
        } else if (xz != null) {
            if (!seenXZ.add(xz)) {
                return null;
            } else {
                xzStack.push(xz);
            }
        } else if (yz != null) {
            if (!seenYZ.add(yz)) {
                return null;
            } else {
                yzStack.push(yz);
            }
        } else {
            assert false;
        }
        List<Point3i> cellsFound = new ArrayList<>();
        List<Point3i> xyFound = new ArrayList<>();
        List<Point3i> xzFound = new ArrayList<>();
        List<Point3i> yzFound = new ArrayList<>();
        // Scratch point reused by addAdjCells for every neighbour lookup.
        Point3i block = new Point3i();

        while (!cellStack.isEmpty() || !xyStack.isEmpty() || !xzStack.isEmpty() || !yzStack.isEmpty()) {
            Point3i curr;
            Point3i[] cell, xy1, xz1, yz1;
            if (!cellStack.isEmpty()) {
                curr = cellStack.pop();
                cellsFound.add(curr);
                cell = s_cellAdjCell;
                xy1 = s_cellAdjXY;
                xz1 = s_cellAdjXZ;
                yz1 = s_cellAdjYZ;
            } else if (!xyStack.isEmpty()) {
                curr = xyStack.pop();
                xyFound.add(curr);
                cell = s_xyAdjCell;
                xy1 = s_xyAdjXY;
                xz1 = s_xyAdjXZ;
                yz1 = s_xyAdjYZ;
            } else if (!xzStack.isEmpty()) {
                curr = xzStack.pop();
                xzFound.add(curr);
                cell = s_xzAdjCell;
                xy1 = s_xzAdjXY;
                xz1 = s_xzAdjXZ;
                yz1 = s_xzAdjYZ;
            } else {
                curr = yzStack.pop();
                yzFound.add(curr);
                cell = s_yzAdjCell;
                xy1 = s_yzAdjXY;
                xz1 = s_yzAdjXZ;
                yz1 = s_yzAdjYZ;
            }
            // Items are marked seen when pushed, not when popped, so nothing is pushed twice.
            addAdjCells(curr, cell, seenC, cellStack, d_cells, block);
            addAdjCells(curr, xy1, seenXY, xyStack, d_xyCells.d_cells, block);
            addAdjCells(curr, xz1, seenXZ, xzStack, d_xzCells.d_cells, block);
            addAdjCells(curr, yz1, seenYZ, yzStack, d_yzCells.d_cells, block);
        }

        if (cellsFound.isEmpty() && xyFound.isEmpty() && xzFound.isEmpty() && yzFound.isEmpty()) {
            return null;
        }
        CellListing cl = new CellListing();
        cl.cell = getCellListings(cellsFound);
        cl.xy = d_xyCells.getCellListings(xyFound);
        cl.xz = d_xzCells.getCellListings(xzFound);
        cl.yz = d_yzCells.getCellListings(yzFound);
        // The CellList listings drop faces bordering a filled cell, so a component can end up
        // empty and is then discarded.
        if (cl.cell.length == 0 && cl.xy.length == 0 && cl.xz.length == 0 && cl.yz.length == 0) {
            return null;
        }
        return cl;
    }

    /**
     * Probes curr plus each offset in the reusable src point; a hit that exists in cells and is
     * unseen is copied before being stored, since src is overwritten on the next offset.
     */
    private static void addAdjCells(Point3i curr, Point3i[] adj, Set<Point3i> seen, Deque<Point3i> stack, Map<Point3i, ?> cells,
            Point3i src) {
        for (Point3i ext : adj) {
            src.add(curr, ext);
            if (!cells.containsKey(src)) {
                continue;
            }
            if (!seen.contains(src)) {
                Point3i block = new Point3i(src);
                seen.add(block);
                stack.push(block);
            }
        }
    }

    private Pair<Point3i, int[]>[] getCellListings() {
        return getCellListings(d_cells.keySet());
    }

    /**
     * For each cell, picks six face ids in (-X,+X,-Y,+Y,-Z,+Z) order. The lower face on an axis is
     * the record keyed by the cell itself and gives its minid; the upper face is keyed one step up
     * that axis and gives its maxid. An absent face record falls back to the cell's own id, and
     * when all six agree the array shrinks to one entry: a cell of id 5 with no face records lists
     * {5}. Every key must be in d_cells, since its id is unboxed.
     */
    private Pair<Point3i, int[]>[] getCellListings(Collection<Point3i> cellSet) {
        Point3i cell = new Point3i();
        List<Pair<Point3i, int[]>> pairs = new ArrayList<>(cellSet.size());
        for (Point3i block : cellSet) {
            int myInd = d_cells.get(block);
            cell.set(block);
            Cell xy_0 = d_xyCells.d_cells.get(cell);
            Cell xz_0 = d_xzCells.d_cells.get(cell);
            Cell yz_0 = d_yzCells.d_cells.get(cell);
            // cell is a reused probe, so each lookup first resets it to the neighbouring key.
            cell.set(block.x, block.y, block.z + 1);
            Cell xy_F = d_xyCells.d_cells.get(cell);
            cell.set(block.x, block.y + 1, block.z);
            Cell xz_F = d_xzCells.d_cells.get(cell);
            cell.set(block.x + 1, block.y, block.z);
            Cell yz_F = d_yzCells.d_cells.get(cell);

            int xIds0 = yz_0 != null ? yz_0.minid : myInd;
            int xIdF = yz_F != null ? yz_F.maxid : myInd;
            int yIds0 = xz_0 != null ? xz_0.minid : myInd;
            int yIdF = xz_F != null ? xz_F.maxid : myInd;
            int zIds0 = xy_0 != null ? xy_0.minid : myInd;
            int zIdF = xy_F != null ? xy_F.maxid : myInd;
            int[] ids = new int[] { xIds0, xIdF, yIds0, yIdF, zIds0, zIdF };
            if (areAllSame(ids)) {
                ids = new int[] { xIds0 };
            }
            pairs.add(new Pair<>(block, ids));
        }
        return pairs.toArray(new Pair[pairs.size()]);
    }

    /**
     * Needs at least one element.
     */
    private static boolean areAllSame(int[] ids) {
        int id = ids[0];
        for (int i = 1; i < ids.length; i++) {
            if (ids[i] != id) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the key because callers pass reused scratch points.
     */
    private void addCell(Point3i block, Integer id) {
        d_cells.put(new Point3i(block), id);
    }

    /**
     * Rasterizes each polygon of an open shell with weight 2, so a shell face traced once holds an
     * even count: thicken works only on even counts and fill skips them. Each polygon's collapsed
     * grid edges go to the thickener under its index, then finish thickens the faces if requested.
     * ids and pointFaces are parallel arrays.
     */
    @Override
    public void rasterizeShell(boolean thicken, int thickenId, int[] ids, Point3d[][] pointFaces) {
        Thickener thickener = new Thickener(thicken, thickenId, ids, pointFaces);
        for (int i = 0; i < ids.length; i++) {
            thickener.addCollapsedEdges(i, rasterizeSimplePolygon(2, ids[i], pointFaces[i]));
        }
        thickener.finish(this);
    }

    /**
     * Clips one polygon to the grid box, drops neighbouring vertices within EPSILON of each other
     * and rasterizes what remains with the given weight and group. Fewer than three vertices after
     * that give no faces and no collapsed edges. groupId stays the current group afterwards.
     */
    public Collection<Edgei> rasterizeSimplePolygon(int wgt, int groupId, Point3d... pts) {
        setCurrentGroup(groupId);
        Point3d[] verts = clipPoly(pts);
        verts = deleteAdjacentDuplicates(EPSILON, verts);
        if (verts.length < 3) {
            return Collections.emptyList();
        }
        return rasterizeClippedPoly(wgt, verts);
    }

    /**
     * Rounds a point to the indices of the nearest grid divisions.
     *
     * @param pnt point to convert
     * @return nearest division index along each axis
     */
    private Point3i getRoundedIx(Point3d pnt) {
        // The results are division indices, from 0 to length-1 on each axis, naming grid vertices
        // rather than cells.
        return new Point3i(getRoundedCoord(d_xDiv, pnt.x), //
                getRoundedCoord(d_yDiv, pnt.y), //
                getRoundedCoord(d_zDiv, pnt.z));
    }

    /**
     * Exact hits keep the index binarySearch found. Otherwise the insertion point names the
     * bracketing divisions: values below the first or above the last clamp to 0 or length-1, and
     * values between take the nearer one, the lower winning when theUtil.le accepts lower ≤ upper
     * with tolerance EPSILON. With divisions {0, 1, 3}, value 2.2 has insertion point 2, lower 1.2
     * and upper 0.8, so it rounds to 2; value 1.9 rounds to 1.
     */
    private static int getRoundedCoord(double[] div, double val) {
        int ix = Arrays.binarySearch(div, val);
        if (ix < 0) {
            int foundIx = -(ix + 1);
            if (foundIx == 0) {
                ix = 0;
            } else if (foundIx == div.length) {
                ix = div.length - 1;
            } else {
                double lower = val - div[foundIx - 1];
                double upper = div[foundIx] - val;
                ix = theUtil.le(lower, upper, EPSILON) ? foundIx - 1 : foundIx;
            }
        }
        return ix;
    }

    /**
     * Sign of lhs - rhs as -1, 0 or 1, used as a unit step direction; comparing rather than
     * subtracting cannot overflow.
     */
    private static int compareNorm(int lhs, int rhs) {
        if (lhs < rhs) {
            return -1;
        } else if (lhs > rhs) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Orders the endpoints by x, then y, then z before tracing, so an edge shared by two polygons,
     * which they visit in opposite directions, gets the same sequence of grid steps, and therefore
     * the same Edgei keys, both times.
     */
    private void rasterizeLineSeg(Point3d pnt1, Point3d pnt2, Point3i block1, Point3i block2, //
            Point3i[] working, Point3d line, Point3i gap, ScanLineBoundsAdder sl) {
        // Return to a normalized form first.
        if (pnt2.x < pnt1.x || pnt2.x == pnt1.x && pnt2.y < pnt1.y
                || pnt2.x == pnt1.x && pnt2.y == pnt1.y && pnt2.z < pnt1.z) {
            Point3d ptmp = pnt1;
            pnt1 = pnt2;
            pnt2 = ptmp;
            Point3i btmp = block1;
            block1 = block2;
            block2 = btmp;
        }

        rasterizeLineSeg(pnt1, pnt2, block1, block2, working, gap, line, sl);
    }

    /**
     * Walks grid vertex indices from block1 to block2, moving one axis by one index per step and
     * reporting each step to sl. The direction per axis is fixed by the sign of the total
     * difference, so every step closes the gap and the walk ends. block is the caller's scratch
     * for the next position; pos0 is replaced by a fresh copy after each step so it never aliases
     * that scratch.
     */
    private void rasterizeLineSeg(Point3d pnt1, Point3d pnt2, Point3i block1, Point3i block2, //
            Point3i[] working, Point3i block, Point3d line, ScanLineBoundsAdder sl) {
        // Start from block1 and trace to block2.
        int xAdd = compareNorm(block2.x, block1.x);
        int yAdd = compareNorm(block2.y, block1.y);
        int zAdd = compareNorm(block2.z, block1.z);
        Point3i pos0 = block1;
        Point3i pos1 = block;
        pos1.set(pos0);
        while (!pos0.equals(block2)) {
            boolean dx = pos0.x != block2.x;
            boolean dy = pos0.y != block2.y;
            boolean dz = pos0.z != block2.z;
            // With only one axis still differing, the step is forced.
            if (dx && !dy && !dz) {
                pos1.x += xAdd;
            } else if (!dx && dy && !dz) {
                pos1.y += yAdd;
            } else if (!dx && !dy && dz) {
                pos1.z += zAdd;
            } else {
                // With two or three axes differing, the candidate grid vertices are compared by
                // their Inter2D.distSqToNearestPtOnLine2 value against the segment projected into
                // the shared plane, the first candidate winning ties within 1e-12. When all three
                // differ, the XY comparison only decides whether the final choice is made in the
                // XZ or the YZ projection.
                boolean stepXY = dx && dy;
                boolean stepXZ = dx && !dy && dz;
                boolean stepYZ = !dx && dy && dz;
                if (stepXY) {
                    double distx = Inter2D.distSqToNearestPtOnLine2(pnt1.x, pnt1.y, pnt2.x, pnt2.y, d_xDiv[pos0.x + xAdd], d_yDiv[pos0.y]);
                    double disty = Inter2D.distSqToNearestPtOnLine2(pnt1.x, pnt1.y, pnt2.x, pnt2.y, d_xDiv[pos0.x], d_yDiv[pos0.y + yAdd]);
                    if (dz) {
                        stepXZ = theUtil.le(distx, disty, 1.0e-12);
                        stepYZ = !stepXZ;
                    } else {
                        if (theUtil.le(distx, disty, 1.0e-12)) {
                            pos1.x += xAdd;
                        } else {
                            pos1.y += yAdd;
                        }
                    }
                }
                if (stepXZ) {
                    double distx = Inter2D.distSqToNearestPtOnLine2(pnt1.x, pnt1.z, pnt2.x, pnt2.z, d_xDiv[pos0.x + xAdd], d_zDiv[pos0.z]);
                    double distz = Inter2D.distSqToNearestPtOnLine2(pnt1.x, pnt1.z, pnt2.x, pnt2.z, d_xDiv[pos0.x], d_zDiv[pos0.z + zAdd]);
                    if (theUtil.le(distx, distz, 1.0e-12)) {
                        pos1.x += xAdd;
                    } else {
                        pos1.z += zAdd;
                    }
                }
                if (stepYZ) {
                    double disty = Inter2D.distSqToNearestPtOnLine2(pnt1.y, pnt1.z, pnt2.y, pnt2.z, d_yDiv[pos0.y + yAdd], d_zDiv[pos0.z]);
                    double distz = Inter2D.distSqToNearestPtOnLine2(pnt1.y, pnt1.z, pnt2.y, pnt2.z, d_yDiv[pos0.y], d_zDiv[pos0.z + zAdd]);
                    if (theUtil.le(disty, distz, 1.0e-12)) {
                        pos1.y += yAdd;
                    } else {
                        pos1.z += zAdd;
                    }
                }
            }
            if (sl != null) {
                sl.add(pos0, pos1);
            }
            pos0 = new Point3i(pos1);
        }
    }

    /**
     * Snaps every vertex to its nearest grid vertex and records the index range the snapped
     * polygon covers; min starts at the top indices and max at 0 so the first vertex sets both.
     * Each edge, including the closing one, is traced into a ScanLineBoundsAdder, whose sorted
     * scans are then filled in the plane it chose. Returns the grid steps traced an even number of
     * times, for example twice where two edges snapped onto the same step.
     */
    private Collection<Edgei> rasterizeClippedPoly(int wgt, Point3d... verts) {
        Point3i min = new Point3i(d_xDiv.length - 1, d_yDiv.length - 1, d_zDiv.length - 1);
        Point3i max = new Point3i(0, 0, 0);
        Point3i[] myInd = new Point3i[verts.length];
        for (int j = 0; j < verts.length; j++) {
            Point3i newMyInd = getRoundedIx(verts[j]);
            myInd[j] = newMyInd;
            if (newMyInd.x < min.x) min.x = newMyInd.x;
            if (newMyInd.x > max.x) max.x = newMyInd.x;
            if (newMyInd.y < min.y) min.y = newMyInd.y;
            if (newMyInd.y > max.y) max.y = newMyInd.y;
            if (newMyInd.z < min.z) min.z = newMyInd.z;
            if (newMyInd.z > max.z) max.z = newMyInd.z;
        }
        // arrays of points to move and other stuff
        Point3i[] work = { new Point3i(), new Point3i(), new Point3i() };
        Point3i pos1 = new Point3i();
        Point3d pos0 = new Point3d();
        Plane3d pln = new Plane3d(true, verts);
        ScanLineBoundsAdder sl = new ScanLineBoundsAdder(pln, min, max);
        for (int j = 0; j < verts.length; j++) {
            int j2 = (j + 1) % verts.length;
            rasterizeLineSeg(verts[j], verts[j2], myInd[j], myInd[j2], work, pos0, pos1, sl);
        }
        sl.sortScans();
        // Each case permutes the divisions and face lists into local order (first axis, second
        // axis, normal axis) for the chosen plane. The Matrix3i maps local face keys back to world
        // keys, and the Matrix3d maps local coordinates back to world ones for the plane distance
        // test; in the XZ case both turn (a,b,c) into (a,c,b).
        if (sl.d_planeAlign == 0) {
            rasterizeLocalPoly(wgt, d_currGroup, d_xDiv, d_yDiv, d_zDiv, pln, //
                    min.x, max.x, min.y, max.y, //
                    sl.xScanBounds, sl.yScanBounds, d_xyCells, d_xzCells, d_yzCells, //
                    s_xyLWXform, new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1));
        } else if (sl.d_planeAlign == 1) {
            rasterizeLocalPoly(wgt, d_currGroup, d_xDiv, d_zDiv, d_yDiv, pln, //
                    min.x, max.x, min.z, max.z, //
                    sl.xScanBounds, sl.yScanBounds, d_xzCells, d_xyCells, d_yzCells, //
                    s_xzLWXform, new Matrix3d(1, 0, 0, 0, 0, 1, 0, 1, 0));
        } else {
            rasterizeLocalPoly(wgt, d_currGroup, d_yDiv, d_zDiv, d_xDiv, pln, //
                    min.y, max.y, min.z, max.z, //
                    sl.xScanBounds, sl.yScanBounds, d_yzCells, d_xyCells, d_xzCells, //
                    s_yzLWXform, new Matrix3d(0, 0, 1, 1, 0, 0, 0, 1, 0));
        }
        return sl.getCollapsedEdges();
    }

    /**
     * Fills one polygon's interior with faces in local coordinates, where x and y are the in-plane
     * axes and z the normal axis; xy, xz and yz are the face lists normal to local z, y and x. The
     * row pass must come first: it places the primary faces and records their heights in ystop,
     * which the column pass then reads to build the risers between neighbouring rows.
     */
    private static void rasterizeLocalPoly(int wgt, int groupId, double[] xd, double[] yd, double[] zd, Plane3d pln, //
            int minX, int maxX, int minY, int maxY, //
            List<int[]>[] xScanBnds, List<int[]>[] yScanBnds, //
            CellList xy, CellList xz, CellList yz, //
            Matrix3i localToWorld, Matrix3d worldToNorm) {
        Point3d pos0 = new Point3d();
        Point3d pos1 = new Point3d();
        Point3i[] work = { new Point3i(), new Point3i() };
        // ystop has one slot of padding at the low end of each axis and is indexed [x - minX +
        // 1][y - minY + 1]; -1 marks a column with no primary face yet.
        int hei = maxX - minX + 2;
        int wid = maxY - minY + 2;
        int[][] ystop = new int[hei][wid];
        for (int i = 0; i < ystop.length; i++) {
            Arrays.fill(ystop[i], -1);
        }

        // Perform vertical scans.
        for (int i = 0; i < yScanBnds.length; i++) {
            // yScanBnds[i] holds, for row y = minY + i, the (x, z) points where the traced outline
            // crosses that row, sorted by x; consecutive pairs bound a covered span.
            List<int[]> l = yScanBnds[i];
            if (l == null) continue;
            int y = i + minY;
            assert l.size() % 2 == 0;
            for (int j = 0; j + 1 < l.size(); j += 2) {
                int[] ybp0 = l.get(j);
                int[] ybp1 = l.get(j + 1);
                int x0 = ybp0[0];
                int y0 = ybp0[1];
                int x1 = ybp1[0];
                int y1 = ybp1[1];
                int add = compareNorm(y1, y0);
                // Both crossings at the same height give primary faces at that height for x0 up to
                // but not including x1: crossings (2,5) and (6,5) give faces at x = 2, 3, 4, 5,
                // each with ystop 5.
                if (x0 != x1 && add == 0) {
                    // Horizontal line allow for resolution of ties.
                    for (int x = x0; x < x1; x++) {
                        xy.addCell(wgt, localToWorld.transform(new Point3i(x, y, y0)), groupId, pln);
                        ystop[x - minX + 1][y - minY + 1] = y0;
                    }
                } else if (x0 == x1 && add != 0) {
                    // Vertical line.
                    for (int z = y0; z != y1; z += add) {
                        // Same x with different heights gives a wall of normal-to-x faces, one per
                        // unit of height, each keyed at the lower of its two grid lines.
                        Point3i ix = new Point3i(x0, y, Math.min(z, z + add));
                        yz.addCell(wgt, localToWorld.transform(ix), groupId, pln);
                    }
                } else if (x0 == x1 && add == 0) {
                    // Readded cell.  Skip.
                } else {
                    // An angled line.
                    work[0].set(1, 0, 0);
                    work[1].set(0, 0, add);
                    // pos0.y is the centre of row y and stays fixed while x and z vary below.
                    pos0.y = 0.5 * (yd[y] + yd[y + 1]);

                    // work[0] steps one along x and work[1] one toward y1 in z. Each turn takes
                    // the step whose target grid point has the smallest pln.distance, the x step
                    // winning ties within 1e-12, and never steps along an axis that has already
                    // reached its end value.
                    int x = x0;
                    int z = y0;
                    while (x != x1 || z != y1) {
                        double min = Double.MAX_VALUE;
                        int minInd = -1;
                        for (int k = 0; k < work.length; k++) {
                            Point3i offset = work[k];
                            int wx = x + offset.x;
                            int wz = z + offset.z;
                            if (offset.x != 0 && x == x1 || offset.z != 0 && z == y1) {
                                continue;
                            }
                            pos0.x = xd[wx];
                            pos0.z = zd[wz];
                            worldToNorm.transform(pos0, pos1);
                            double dist = pln.distance(pos1);
                            if (theUtil.lt(dist, min, 1e-12)) {
                                min = dist;
                                minInd = k;
                            }
                        }
                        assert min != Double.MAX_VALUE;
                        // An x step lays a primary face at the current height and records it in
                        // ystop; a z step lays a normal-to-x face keyed at the lower of the two
                        // heights.
                        if (minInd == 0) {
                            xy.addCell(wgt, localToWorld.transform(new Point3i(x, y, z)), groupId, pln);
                            ystop[x - minX + 1][y - minY + 1] = z;
                        } else {
                            Point3i ix = localToWorld.transform(new Point3i(x, y, Math.min(z, z + work[minInd].z)));
                            yz.addCell(wgt, ix, groupId, pln);
                        }
                        x += work[minInd].x;
                        z += work[minInd].z;
                    }
                }
            }
        }

        // Column pass: xScanBnds[i] holds, for column x = minX + i, the (y, z) crossings sorted by
        // y. Between each pair the walk climbs or descends in z to the primary-face height ystop
        // holds for the current row, adding one normal-to-y face per unit, then moves to the next
        // row; in the last row it heads for z1 instead. This stitches risers between rows whose
        // primary faces lie at different heights.
        for (int i = 0; i < xScanBnds.length; i++) {
            List<int[]> l = xScanBnds[i];
            if (l == null) continue;
            int x = i + minX;
            assert l.size() % 2 == 0;
            for (int j = 0; j + 1 < l.size(); j += 2) {
                int[] xbp0 = l.get(j);
                int[] xbp1 = l.get(j + 1);
                int y0 = xbp0[0];
                int z0 = xbp0[1];
                int y1 = xbp1[0];
                int z1 = xbp1[1];
                int curry = y0;
                int currz = z0;
                while (curry != y1 || currz != z1) {
                    int tryEnd = curry == y1 ? z1 : ystop[x - minX + 1][curry - minY + 1];
                    int add = compareNorm(tryEnd, currz);
                    // If this doesn't stop the y visits earlier, its a problem.
                    assert tryEnd >= 0;
                    if (add != 0) {
                        Point3i ix = localToWorld.transform(new Point3i(x, curry, Math.min(currz, currz + add)));
                        xz.addCell(wgt, ix, groupId, pln);
                        currz = currz + add;
                    } else {
                        curry++;
                    }
                }
            }
        }
    }

    /**
     * Grows box to cover the cell's full extent; each index must be below its division count minus
     * one.
     */
    private void getCellBounds(AABox box, Point3i cell) {
        box.addPoint(d_xDiv[cell.x], d_yDiv[cell.y], d_zDiv[cell.z]);
        box.addPoint(d_xDiv[cell.x + 1], d_yDiv[cell.y + 1], d_zDiv[cell.z + 1]);
    }

    /**
     * Bounds over every stored face key of all three orientations as {minX, maxX, minY, maxY,
     * minZ, maxZ}. With no faces they stay at MAX_VALUE and MIN_VALUE, so loops over them run zero
     * times.
     */
    private int[] getFaceBounds() {
        int[] bnds = new int[] { Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE };
        d_xyCells.getBounds(bnds);
        d_yzCells.getBounds(bnds);
        d_xzCells.getBounds(bnds);
        return bnds;
    }

    /**
     * Runs the per-orientation thickening with swizzles that make the loop's z the face normal:
     * faces normal to Z, then Y, then X. Cells added by an earlier pass count as filled in the
     * later ones. Faces left between two filled cells are removed at the end.
     */
    private void thicken(int id, GetThickenId strat) {
        int[] bounds = getFaceBounds();
        int boundx0 = bounds[0];
        int boundx1 = bounds[1];
        int boundy0 = bounds[2];
        int boundy1 = bounds[3];
        int boundz0 = bounds[4];
        int boundz1 = bounds[5];

        // Thicken along each face orientation in turn
        thicken(id, strat, new int[] { 0, 1, 2 }, d_zDiv.length, d_xyCells, d_xzCells, d_yzCells, //
                new int[] { boundx0, boundx1 }, new int[] { boundy0, boundy1 }, new int[] { boundz0, boundz1 });
        thicken(id, strat, new int[] { 0, 2, 1 }, d_yDiv.length, d_xzCells, d_xyCells, d_yzCells, //
                new int[] { boundx0, boundx1 }, new int[] { boundz0, boundz1 }, new int[] { boundy0, boundy1 });
        thicken(id, strat, new int[] { 1, 2, 0 }, d_xDiv.length, d_yzCells, d_xyCells, d_xzCells, //
                new int[] { boundy0, boundy1 }, new int[] { boundz0, boundz1 }, new int[] { boundx0, boundx1 });

        removeInternalFaces();
    }

    /**
     * For every primary face in the bounds with an even count and no filled cell on either side,
     * fills the cell on one side and adds that cell's five other faces as phantoms. The side is
     * forced at the first and last grid lines; elsewhere it follows the signs of the face's dist
     * range, and with mixed signs the larger magnitude wins, so mindist -0.2 and maxdist 0.5
     * choose +1 and maxid. The new cell takes the face's id when minid equals maxid, otherwise
     * thickenId.
     */
    private void thicken(int thickenId, GetThickenId getId, int[] w, int sze, //
            CellList primaryAlign, CellList secAlign1, CellList secAlign2, //
            int[] widBnds, int[] hgtBnds, int[] zBnds) {
        Integer id2 = thickenId;
        int[] tmp = new int[3];
        Point3i ixtmp = new Point3i();
        Point3i pnt1 = new Point3i();
        Point3i pnt2 = new Point3i();
        Point3i pnta = new Point3i();
        Point3i pntb = new Point3i();
        Edgei edgeTmp = new Edgei(new Point3i(), new Point3i());
        // Builds a lazy id supplier for a side face: it loads the grid edge shared with the
        // primary face into edgeTmp and asks getId. It reads the scratch points when called, which
        // addPhantom does at once and only for a new face, before those points are reused.
        QuadFunction<Point3i, Point3i, Vector3d, Integer, IntSupplier> getMyId = (p1, p2, nrm, val) -> {
            return () -> {
                edgeTmp.set(p1, p2);
                return getId.get(edgeTmp, nrm, val);
            };
        };

        int boundx0 = widBnds[0];
        int boundx1 = widBnds[1];
        int boundy0 = hgtBnds[0];
        int boundy1 = hgtBnds[1];
        int boundz0 = zBnds[0];
        int boundz1 = zBnds[1];

        for (int z = boundz0; z <= boundz1; z++) {
            for (int y = boundy0; y <= boundy1; y++) {
                for (int x = boundx0; x <= boundx1; x++) {
                    swizzle(w, x, y, z, tmp, ixtmp);
                    Cell t1 = primaryAlign.d_cells.get(ixtmp);
                    if (t1 == null) continue;
                    // Odd counts are left alone here; fill is the step that works from odd faces.
                    if (t1.count % 2 != 0) continue;
                    boolean curr = d_cells.containsKey(ixtmp);
                    swizzle(w, x, y, z - 1, tmp, ixtmp);
                    boolean prev = d_cells.containsKey(ixtmp);
                    if (!curr && !prev) {
                        int addZ, myVal;
                        if (z == 0) {
                            addZ = +1;
                            myVal = t1.maxid;
                        } else if (z == sze - 1) {
                            addZ = -1;
                            myVal = t1.minid;
                        } else if (t1.maxdist >= 0 && t1.mindist >= 0) {
                            addZ = +1;
                            myVal = t1.maxid;
                        } else if (t1.maxdist <= 0 && t1.mindist <= 0) {
                            addZ = -1;
                            myVal = t1.minid;
                        } else {
                            addZ = Math.abs(t1.maxdist) >= Math.abs(t1.mindist) ? +1 : -1;
                            if (addZ == 1) {
                                myVal = t1.maxid;
                            } else {
                                myVal = t1.minid;
                            }
                        }
                        // Makes this face's count odd.
                        t1.addPhantom();

                        // Add phantom here
                        swizzle(w, x, y, z + addZ, tmp, ixtmp);
                        // Opposite face of the new cell, one grid line further along addZ, tagged
                        // with the chosen id.
                        primaryAlign.addPhantom(ixtmp, () -> myVal);

                        // Now add the component rectangle
                        int z2 = addZ < 0 ? z + addZ : z;
                        swizzle(w, x, y, z, tmp, pnt1);
                        swizzle(w, x + 1, y, z, tmp, pntb);
                        swizzle(w, x + 1, y + 1, z, tmp, pnta);
                        swizzle(w, x, y + 1, z, tmp, pnt2);
                        swizzle(w, x, y, z2, tmp, ixtmp);
                        // Each side face is tagged with the grid edge it shares with the primary
                        // face, taken around the corners pnt1, pntb, pnta, pnt2 in turn.
                        secAlign1.addPhantom(ixtmp, getMyId.apply(pnt1, pntb, secAlign1.d_dir, myVal));
                        secAlign2.addPhantom(ixtmp, getMyId.apply(pnt2, pnt1, secAlign2.d_dir, myVal));
                        swizzle(w, x + 1, y, z2, tmp, ixtmp);
                        secAlign2.addPhantom(ixtmp, getMyId.apply(pntb, pnta, secAlign2.d_dir, myVal));
                        swizzle(w, x, y + 1, z2, tmp, ixtmp);
                        secAlign1.addPhantom(ixtmp, getMyId.apply(pnta, pnt2, secAlign1.d_dir, myVal));

                        int vid;
                        if (t1.maxid == t1.minid) {
                            vid = t1.maxid;
                        } else {
                            vid = id2;
                        }
                        swizzle(w, x, y, z2, tmp, ixtmp);
                        addCell(ixtmp, vid);
                    }
                }
            }
        }
    }

    /**
     * Writes loop coordinates into world slots: tmp[w[k]] receives the k-th coordinate. With w =
     * {1,2,0}, (4,5,6) becomes world (6,4,5), so the loop's x runs along world Y and its z along
     * world X.
     */
    private static void swizzle(int[] w, int x, int y, int z, int[] tmp, Point3i ixtmp) {
        swizzle(w, x, y, z, tmp);
        ixtmp.set(tmp);
    }

    private static void swizzle(int[] w, int x, int y, int z, int[] tmp) {
        tmp[w[0]] = x;
        tmp[w[1]] = y;
        tmp[w[2]] = z;
    }

    /**
     * Parity fill along Z: in every (x, y) column within the face bounds, xy faces with odd counts
     * are paired bottom-up and the cells from the first face of a pair up to, not including, the
     * second are set to id. Odd faces at z = 2 and z = 5 fill cells 2, 3 and 4. Even-count faces
     * are ignored, an unpaired last face fills nothing, and existing cell ids in the range are
     * overwritten.
     */
    public void fill(int id) {
        Integer id2 = id;
        Point3i ixtmp = new Point3i();
        int[] bounds = getFaceBounds();
        for (int y = bounds[2]; y <= bounds[3]; y++) {
            for (int x = bounds[0]; x <= bounds[1]; x++) {
                int localz = -1;
                for (int z = bounds[4]; z <= bounds[5]; z++) {
                    ixtmp.set(x, y, z);
                    Cell t = d_xyCells.d_cells.get(ixtmp);
                    if (t == null) continue;
                    if (t.count % 2 == 0) continue;
                    if (localz == -1) {
                        localz = z;
                    } else {
                        for (int z2 = localz; z2 < z; z2++) {
                            d_cells.put(new Point3i(x, y, z2), id2);
                        }
                        localz = -1;
                    }
                }
            }
        }
    }

    /**
     * Removes every face record whose cells on both sides are filled; faces with a filled cell on
     * only one side stay.
     */
    public void removeInternalFaces() {
        removeInternalFaces(d_xyCells, new int[] { 0, 0, 1 });
        removeInternalFaces(d_xzCells, new int[] { 0, 1, 0 });
        removeInternalFaces(d_yzCells, new int[] { 1, 0, 0 });
    }

    /**
     * off is the face's normal step, so block is the cell on the face's upper side and block - off
     * the one below. Removal goes through the iterator so the map can change during the walk.
     */
    private void removeInternalFaces(CellList l, int[] off) {
        Point3i ixtmp = new Point3i();
        for (Iterator<Map.Entry<Point3i, Cell>> i = l.d_cells.entrySet().iterator(); i.hasNext();) {
            Map.Entry<Point3i, Cell> e = i.next();
            Point3i block = e.getKey();

            boolean s1 = d_cells.containsKey(block);
            ixtmp.set(block.x - off[0], block.y - off[1], block.z - off[2]);
            boolean s2 = d_cells.containsKey(ixtmp);

            if (s1 && s2) {
                i.remove();
            }
        }
    }

    /**
     * Clips the solid to the grid box, where clipVolume also adds cap faces with thickenId over
     * the cut, then rasterizes each face with weight 1 so a surface crossed once leaves odd
     * counts. fill turns odd xy faces into cells with thickenId, faces inside the filled region
     * are dropped, and the thickener handles faces that ended with even counts, such as two
     * coincident faces.
     */
    @Override
    public void rasterizeSolid(boolean thicken, int thickenId, int[] groups, Point3d[][] pointFaces) {
        Pair<Point3d[][], int[]> result = clipVolume(pointFaces, groups, thickenId);
        if (result == null) return;
        pointFaces = result.v1;
        groups = result.v2;

        Thickener thickener = new Thickener(thicken, thickenId, groups, pointFaces);
        for (int i = 0; i < pointFaces.length; i++) {
            setCurrentGroup(groups[i]);
            thickener.addCollapsedEdges(i, rasterizeClippedPoly(1, pointFaces[i]));
        }

        fill(thickenId);
        removeInternalFaces();
        thickener.finish(this);
    }

    /**
     * Picks an int absent from ids: ten random draws first, then a linear scan from
     * Integer.MIN_VALUE up to Integer.MAX_VALUE - 1, and noUniqueId only if the scan finds
     * nothing.
     */
    private static Integer getUnusedId(int[] ids, int noUniqueId) {
        Set<Integer> idSet = new HashSet<>();
        for (int i : ids) {
            idSet.add(i);
        }
        Random rnd = new Random();
        // Prefer random keys, but try linear search if that fails
        for (int test = 0; test < 10; test++) {
            Integer key = rnd.nextInt();
            if (!idSet.contains(key)) {
                return key;
            }
        }
        System.err.println(Raster3D_V2.class.getSimpleName() + ": Using slow search for unused group ID");
        for (Integer key = Integer.MIN_VALUE; key < Integer.MAX_VALUE; key++) {
            if (!idSet.contains(key)) {
                return key;
            }
        }
        assert false;
        System.err.println(Raster3D_V2.class.getSimpleName() + ": Could not determine unused ID");
        return noUniqueId; // Can't do anything if there are no unused ids
    }

    /**
     * Convex clipping volume described by its bounding polygons.
     */
    private static class ConvexVolume {
        /**
         * Box faces in (-X,+X,-Y,+Y,-Z,+Z) order.
         */
        public final ConvexPolygon[] d_polys;

        public ConvexVolume(ConvexPolygon[] polys) {
            d_polys = polys;
        }
    }

    /**
     * Clips a closed solid against each box face in turn. Every polygon is clipped to the face's
     * plane and kept if three or more distinct vertices remain; the intersection points collected
     * on the way pair up into segments outlining where the solid was cut. Those segments become
     * faces on the box plane, and each face whose interior point lies inside the solid by ray
     * parity against the unclipped input polygons is added as a cap with thickenId. The clipped
     * set then replaces the input for the next box face.
     */
    private Pair<Point3d[][], int[]> clipVolume(Point3d[][] pointFaces, int[] faceIds, int thickenId) {
        // Fixed seed, so the random rays, and hence which caps are kept, repeat from run to run.
        Random rnd = new Random(1);
        Point3d[][] currPts = pointFaces;
        Plane3d[] currPlanes = null;
        for (ConvexPolygon poly : d_rastVolume.d_polys) {
            List<Integer> newIds = new ArrayList<>(faceIds.length);
            List<Point3d[]> newVerts = new ArrayList<>(pointFaces.length);
            List<Point3d> clipped = new ArrayList<>();
            for (int i = 0; i < pointFaces.length; i++) {
                Point3d[] verts = clipPolyToPoly(clipped, poly, pointFaces[i]);
                verts = deleteAdjacentDuplicates(EPSILON, verts);
                if (verts.length >= 3) {
                    newVerts.add(verts);
                    newIds.add(faceIds[i]);
                }
            }
            // Nothing crossed the plane and no polygon was lost, so this box face changes nothing;
            // an input that was already empty returns an empty result here.
            if (clipped.isEmpty() && pointFaces.length == newVerts.size()) {
                if (newVerts.isEmpty()) {
                    return new Pair<>(new Point3d[0][0], new int[0]);
                }
                continue;
            }

            if (!clipped.isEmpty()) {
                // Create and fill in model with cap face to be tested for inside solid.
                assert clipped.size() % 2 == 0;
                List<LineSeg3D> edges = new ArrayList<>(clipped.size() / 2);
                for (int i = 0; i + 1 < clipped.size(); i += 2) {
                    Point3d p1 = clipped.get(i);
                    Point3d p2 = clipped.get(i + 1);
                    LineSeg3D edge = new LineSeg3D(p1, p2);
                    edges.add(edge);
                }
                Model model = new Model();
                model.addFace(0, poly.d_plane, edges);
                // currPts and currPlanes are built once, on the first cap, from the unclipped
                // input; polygons for which no plane is found are left out of both so the arrays
                // stay parallel.
                if (currPlanes == null && !model.getFaces().isEmpty()) {
                    List<Plane3d> planes = new ArrayList<>(currPts.length);
                    List<Point3d[]> verts = new ArrayList<>(currPts.length);
                    for (int i = 0; i < currPts.length; i++) {
                        Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(currPts[i]), true);
                        if (plane != null) {
                            planes.add(plane);
                            verts.add(currPts[i]);
                        }
                    }
                    currPlanes = planes.toArray(new Plane3d[planes.size()]);
                    currPts = verts.toArray(new Point3d[verts.size()][]);
                }
                for (Face f : model.getFaces()) {
                    if (faceInSolid(model, f, currPts, currPlanes, rnd)) {
                        Point3d[] verts = toPointFace(f);
                        if (verts.length < 3) continue;
                        newVerts.add(verts);
                        newIds.add(thickenId);
                    }
                }
            }
            pointFaces = newVerts.toArray(new Point3d[newVerts.size()][]);
            faceIds = theUtil.toIntArray(newIds);
        }
        return new Pair<>(pointFaces, faceIds);
    }

    /**
     * Flattens a face into one vertex list: each edge use's start vertex, followed by the loop's
     * first vertex again. For a single loop that closing copy wraps onto the first vertex and
     * deleteAdjacentDuplicates removes it; with several loops the copies remain and the loops
     * follow one another in one list.
     */
    private static Point3d[] toPointFace(Face f) {
        List<Point3d> pnts = new ArrayList<>();
        for (FaceLoop fl : f.edgeLoops) {
            for (EdgeUse eu : fl.edges) {
                Point3d pnt = eu.v1().loc;
                pnts.add(pnt);
            }
            if (!fl.edges.isEmpty()) {
                Point3d pnt = fl.edges.get(0).v1().loc;
                pnts.add(pnt);
            }
        }
        return deleteAdjacentDuplicates(EPSILON, pnts.toArray(new Point3d[pnts.size()]));
    }

    /**
     * Casts a random ray from a point inside f and counts hits on the solid's polygons, an odd
     * count meaning inside. A hit at the start point itself, within 1e-6, counts as inside at
     * once. No interior point gives false.
     */
    private static boolean faceInSolid(Model m, Face f, Point3d[][] verts, Plane3d[] planes, Random rnd) {
        Point3d pnt = m.findPointInFace(f);
        if (pnt == null) {
            return false;
        }
        Vector3d vec = newRandomVec3D(rnd);
        int count = 0;
        for (int i = 0; i < verts.length; i++) {
            double t = isect(pnt, vec, verts[i], planes[i], rnd);
            if (Double.isNaN(t)) {
                continue;
            }
            if (Util3D.linePoint(pnt, vec, t).epsilonEquals(pnt, 1.0e-6)) {
                return true;
            }
            count++;
        }
        return count % 2 != 0;
    }

    /**
     * Ray parameter of the hit on one polygon, or NaN when the ray misses its plane, meets it
     * behind the start by more than 1e-6, or meets it outside the polygon.
     */
    private static double isect(Point3d p, Vector3d v, Point3d[] verts, Plane3d plane, Random rnd) {
        double t = Inter3D.linePlaneIntersectionT(p, v, plane, 1.0e-6);
        if (Double.isNaN(t) || theUtil.lt0(t, 1.0e-6)) {
            return Double.NaN;
        }
        Point3d isect = Util3D.linePoint(p, v, t);
        return pointInFace(isect, verts, plane, rnd) ? t : Double.NaN;
    }

    /**
     * Point-in-polygon test within the polygon's plane: a random direction, redrawn up to three
     * times while it exactly equals the normal, is projected into the plane and used as a ray.
     * Edge crossings at or ahead of the point are counted, odd meaning inside; a crossing at
     * parameter zero within 1e-6 means the point is on an edge and counts as inside.
     */
    private static boolean pointInFace(Point3d pnt, Point3d[] verts, Plane3d plane, Random rnd) {
        Vector3d nrm = plane.getNormal();
        Vector3d v = newRandomVec3D(rnd);
        v.normalize();
        int count = 0;
        while (count < 3 && v.equals(nrm)) {
            v = newRandomVec3D(rnd);
            v.normalize();
            count++;
        }
        v.sub(plane.projectOntoPlane(Util3D.add(pnt, v)), pnt);
        v.normalize();

        int totCount = 0;
        double[] ts = new double[2];
        for (int i = 0; i < verts.length; i++) {
            boolean intersected = Inter3D.copLineLineSeg(pnt, v, verts[i], verts[(i + 1) % verts.length], ts, 1.0e-6, 1.0e-6);
            if (intersected && theUtil.ge0(ts[0], 1.0e-6)) {
                if (theUtil.eq0(ts[0], 1.0e-6)) {
                    return true;
                }
                totCount++;
            }
        }
        return totCount % 2 != 0;
    }

    /**
     * Uniform in [-1, 1).
     */
    private static double randomVecComp(Random rnd) {
        return 2.0 * rnd.nextDouble() - 1.0;
    }

    private static Vector3d newRandomVec3D(Random rnd) {
        return new Vector3d(randomVecComp(rnd), randomVecComp(rnd), randomVecComp(rnd));
    }

    /**
     * Clips against the six box planes one after another; the result may have fewer than three
     * vertices or none at all.
     */
    private Point3d[] clipPoly(Point3d... origVerts) {
        Point3d[] newVerts = origVerts;
        for (ConvexPolygon poly : d_rastVolume.d_polys) {
            newVerts = clipPolyToPoly(null, poly, newVerts);
        }
        return newVerts;
    }

    /**
     * Clips a polygon against the plane of poly only; its outline is not used. Vertices whose
     * plane.dot is at least zero within 1e-6 are kept, and each edge crossing between kept and
     * dropped sides adds its intersection point, also appended to clipped when given. A polygon
     * crossing the plane once out and once back in adds two points to clipped, one segment of the
     * cut outline.
     */
    private static Point3d[] clipPolyToPoly(List<Point3d> clipped, ConvexPolygon poly, Point3d... origVerts) {
        List<Point3d> newVerts = new LinkedList<>();
        for (int i = 0; i < origVerts.length; i++) {
            Point3d pnt1 = origVerts[i];
            Point3d pnt2 = origVerts[(i + 1) % origVerts.length];
            boolean inside1 = theUtil.ge0(poly.d_plane.dot(pnt1), 1.0e-6);
            boolean inside2 = theUtil.ge0(poly.d_plane.dot(pnt2), 1.0e-6);
            if (inside1) {
                newVerts.add(pnt1);
            }
            if (!inside1 || !inside2) {
                if (inside1 || inside2) {
                    Point3d p = new Point3d();
                    boolean intersected = Inter3D.linePlaneIntersection(p, pnt1, pnt2, poly.d_plane, 0);
                    if (intersected) {
                        newVerts.add(p);
                        if (clipped != null) {
                            clipped.add(p);
                        }
                    }
                }
            }
        }
        return newVerts.toArray(new Point3d[newVerts.size()]);
    }

    /**
     * Drops each element equal, by equals, to its cyclic successor, so of each run of equal
     * neighbours only the last stays: {A, A, B} becomes {A, B}. The input array itself is returned
     * when nothing was removed; clazz sets the element type of a new array.
     */
    @SuppressWarnings("unchecked")
    private static <T> T[] deleteAdjacentDuplicates(Class<T> clazz, T... origVerts) {
        if (origVerts.length <= 1) return origVerts;
        List<T> verts = new ArrayList<>(origVerts.length);
        for (int i = 0; i < origVerts.length; i++) {
            T pnt1 = origVerts[i];
            T pnt2 = origVerts[(i + 1) % origVerts.length];
            if (!pnt1.equals(pnt2)) {
                verts.add(pnt1);
            }
        }
        if (verts.size() != origVerts.length) {
            return verts.toArray((T[]) Array.newInstance(clazz, verts.size()));
        } else {
            return origVerts;
        }
    }

    /**
     * Same rule using Point3d.epsilonEquals with per-component tolerance eps; two or more points
     * all within eps of each other collapse to an empty array.
     */
    private static Point3d[] deleteAdjacentDuplicates(double eps, Point3d... origVerts) {
        if (origVerts.length <= 1) return origVerts;
        List<Point3d> verts = new ArrayList<>(origVerts.length);
        for (int i = 0; i < origVerts.length; i++) {
            Point3d pnt1 = origVerts[i];
            Point3d pnt2 = origVerts[(i + 1) % origVerts.length];
            if (!pnt1.epsilonEquals(pnt2, eps)) {
                verts.add(pnt1);
            }
        }
        if (verts.size() != origVerts.length) {
            return verts.toArray(new Point3d[verts.size()]);
        } else {
            return origVerts;
        }
    }

    /**
     * A local (x, y) column with begin and end heights.
     */
    private class FillRange {
        public int localx;
        public int localy;
        public int localZBegin;
        public int localZEnd;

        public FillRange(int locx, int locy, int locZ0, int locZ1) {
            super();
            this.localx = locx;
            this.localy = locy;
            localZBegin = locZ0;
            this.localZEnd = locZ1;
        }

    }

    /**
     * Record for one face: count sums the weights of every trace and phantom that hit it, and its
     * parity drives fill (odd) and thicken (even); mindist and maxdist are the extreme calcDist
     * values seen, each with the group of the polygon that produced it.
     */
    private static class Cell {
        public int minid;
        public int maxid;
        public double mindist;
        public double maxdist;
        public int count;

        public Cell(int num, int grpId, double dist) {
            this.maxid = grpId;
            this.minid = grpId;
            this.maxdist = dist;
            this.mindist = dist;
            this.count = num;
        }

        /**
         * A dist at or above maxdist takes over maxid, ties going to the newest; otherwise a dist
         * below mindist takes over minid. Created with (2, g1, 0.3), add(2, g2, -0.1) leaves the
         * max at 0.3 with g1, sets the min to -0.1 with g2 and the count to 4.
         */
        public void add(int num, int grpId, double dist) {
            if (dist >= maxdist) {
                maxdist = dist;
                maxid = grpId;
            } else if (dist < mindist) {
                mindist = dist;
                minid = grpId;
            }
            count += num;
        }

        /**
         * Adds one, flipping the count's parity.
         */
        public void addPhantom() {
            count++;
        }

        /**
         * Keeps the wider dist range, c winning ties at either end, and adds the counts.
         */
        public void merge(Cell c) {
            if (c.maxdist >= maxdist) {
                maxdist = c.maxdist;
                maxid = c.maxid;
            }
            if (c.mindist <= mindist) {
                mindist = c.mindist;
                minid = c.minid;
            }
            count += c.count;
        }
    }

    /**
     * Face records of one orientation, keyed as described for d_xyCells. d_dir is the face normal,
     * and d_adds marks which axes the face spans (1) and which it lies flat on (0). The
     * LinkedHashMap keeps listings and merges in insertion order.
     */
    public class CellList {
        private final int[] d_adds;
        private final Vector3d d_dir;
        private Map<Point3i, Cell> d_cells;

        public CellList(Dir d) {
            switch (d) {
            case X:
                d_dir = new Vector3d(1.0, 0.0, 0.0);
                d_adds = new int[] { 0, 1, 1 };
                break;
            case Y:
                d_dir = new Vector3d(0.0, 1.0, 0.0);
                d_adds = new int[] { 1, 0, 1 };
                break;
            case Z:
            default:
                d_dir = new Vector3d(0.0, 0.0, 1.0);
                d_adds = new int[] { 1, 1, 0 };
                break;
            }
            d_cells = new LinkedHashMap<>();
        }

        public void clear() {
            d_cells.clear();
        }

        public Pair<Point3i, int[]>[] getCellListings() {
            return getCellListings(d_cells.keySet());
        }

        /**
         * Emits {minid, maxid} for every face without a filled cell on either side; the cell below
         * a face is its key minus the normal.
         */
        public Pair<Point3i, int[]>[] getCellListings(Collection<Point3i> cellSet) {
            Point3i dirI = new Point3i((int) d_dir.x, (int) d_dir.y, (int) d_dir.z);
            Point3i dirTmp = new Point3i();
            List<Pair<Point3i, int[]>> blocks = new ArrayList<>();
            for (Point3i block : cellSet) {
                // Faces bordering a filled cell on either side are not listed.
                boolean block1 = Raster3D_V2.this.d_cells.containsKey(block);
                dirTmp.sub(block, dirI);
                boolean block0 = Raster3D_V2.this.d_cells.containsKey(dirTmp);
                if (block1 || block0) {
                    continue;
                }
                Cell cell = d_cells.get(block);
                int[] ids = new int[] { cell.minid, cell.maxid };
                blocks.add(new Pair<>(block, ids));
            }
            return blocks.toArray(new Pair[blocks.size()]);
        }

        /**
         * Line parameter along this list's direction from the face center to the plane.
         *
         * @param block face index
         * @param plane plane to intersect
         * @return intersection parameter, or 0 if there is none
         */
        private double calcDist(Point3i block, Plane3d plane) {
            AABox b = getBounds(block);
            double t = Inter3D.linePlaneIntersectionT(b.getCenter(), d_dir, plane, 1.0e-6);
            if (!Double.isNaN(t)) {
                return t;
            }
            return 0;
        }

        /**
         * Face rectangle from the key's corner to the next division on each spanned axis, flat on
         * the normal axis: xy key (3,4,5) spans xDiv[3]..xDiv[4] and yDiv[4]..yDiv[5] at zDiv[5].
         */
        public AABox getBounds(Point3i block) {
            double xstart = d_xDiv[block.x];
            double ystart = d_yDiv[block.y];
            double zstart = d_zDiv[block.z];

            double xend = d_xDiv[block.x + d_adds[0]];
            double yend = d_yDiv[block.y + d_adds[1]];
            double zend = d_zDiv[block.z + d_adds[2]];
            return new AABox(xstart, ystart, zstart, xend, yend, zend);
        }

        /**
         * Reports the cells a face separates: the key itself when each index is below its division
         * count, and the key minus the normal when no index goes negative.
         */
        public void getAdjacentCells(Point3i block, Consumer<Point3i> cells) {
            if (block.x < d_xDiv.length && block.y < d_yDiv.length && block.z < d_zDiv.length) {
                cells.accept(block);
            }
            int newX = block.x - (int) d_dir.x;
            int newY = block.y - (int) d_dir.y;
            int newZ = block.z - (int) d_dir.z;
            if (newX < 0 || newY < 0 || newZ < 0) {
                return;
            }

            cells.accept(new Point3i(newX, newY, newZ));
        }

        /**
         * Scores the polygon's plane by calcDist from the face centre, then starts a record or
         * folds the score, weight and group into the existing one. The key is copied so later
         * changes to block by the caller do not move the entry.
         */
        public void addCell(int num, Point3i block, int groupId, Plane3d plane) {
            double dist = calcDist(block, plane);
            Cell adj = d_cells.get(block);
            if (adj == null) {
                adj = new Cell(num, groupId, dist);
                d_cells.put(new Point3i(block), adj);
            } else {
                adj.add(num, groupId, dist);
            }
        }

        /**
         * A new phantom face has count 1 and dist 0, and only then is the id supplier called; an
         * existing record just has its count raised by one.
         */
        public void addPhantom(Point3i block, IntSupplier id) {
            Cell adj = d_cells.get(block);
            if (adj == null) {
                adj = new Cell(1, id.getAsInt(), 0);
                d_cells.put(new Point3i(block), adj);
            } else {
                adj.addPhantom();
            }
        }

        /**
         * Widens bnds in place over this list's keys, in {minX, maxX, minY, maxY, minZ, maxZ}
         * order.
         */
        public void getBounds(int[] bnds) {
            for (Point3i c : d_cells.keySet()) {
                if (c.x < bnds[0]) bnds[0] = c.x;
                if (c.x > bnds[1]) bnds[1] = c.x;
                if (c.y < bnds[2]) bnds[2] = c.y;
                if (c.y > bnds[3]) bnds[3] = c.y;
                if (c.z < bnds[4]) bnds[4] = c.z;
                if (c.z > bnds[5]) bnds[5] = c.z;
            }
        }

        public void merge(CellList rast) {
            for (Map.Entry<Point3i, Cell> e : rast.d_cells.entrySet()) {
                Point3i key = e.getKey();
                Cell value = e.getValue();
                Cell v = d_cells.get(key);
                if (v == null) {
                    d_cells.put(key, value);
                } else {
                    v.merge(value);
                }
            }
        }
    }

    /**
     * An unordered pair of grid vertex indices naming one unit step of a traced outline. The
     * points are mutable through set, so an instance must not change while it is a map key;
     * thicken's edgeTmp is only used for lookups.
     */
    private static class Edgei {
        public final Point3i e1;
        public final Point3i e2;

        public Edgei(Point3i p1, Point3i p2) {
            super();
            e1 = p1;
            e2 = p2;
        }

        public void set(Point3i e1, Point3i e2) {
            this.e1.set(e1);
            this.e2.set(e2);
        }

        /**
         * + binds tighter than ^, so the hash is the constant XOR the sum of both ends and comes
         * out the same for either order, as equals requires.
         */
        @Override
        public int hashCode() {
            // Represents unordered edge - doesn't make very good hash ids.
            return 0xFA83F ^ e1.hashCode() + e2.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (!(other instanceof Edgei)) return false;
            Edgei e = (Edgei) other;
            return e1.equals(e.e1) && e2.equals(e.e2) || e1.equals(e.e2) && e2.equals(e.e1);
        }

        @Override
        public String toString() {
            return String.format("(%d,%d,%d)->(%d,%d,%d)", e1.x, e1.y, e1.z, e2.x, e2.y, e2.z);
        }

    }

    /**
     * Chooses ids for the side faces made by thickening. While rasterizing it records, for every
     * collapsed grid edge, the indices of the polygons that produced it; it skips that when not
     * thickening or when all polygons share one group, since then the face's own id is used.
     */
    private static class Thickener {
        private final boolean thicken;
        private final boolean uniformGroups;
        private final Map<Edgei, List<Integer>> collapsedEdges = new HashMap<>();
        private final Function<Edgei, List<Integer>> newList = e -> new ArrayList<>(2);
        private final Point3d[][] polyPoints;
        private final int[] faceIds;
        private final int thickenId;

        public Thickener(boolean thicken, int thickenId, int[] ids, Point3d[][] pointFaces) {
            this.thicken = thicken;
            this.uniformGroups = theUtil.isUniform(ids);
            this.polyPoints = pointFaces;
            this.faceIds = ids;
            this.thickenId = thickenId;
        }

        public void addCollapsedEdges(int i, Collection<Edgei> collapsedEdges) {
            if (uniformGroups || !thicken) {
                return;
            }
            for (Edgei edge : collapsedEdges) {
                List<Integer> list = this.collapsedEdges.computeIfAbsent(edge, newList);
                list.add(i);
            }
        }

        /**
         * With non-uniform groups, a side face's edge looks up its candidate polygons: none falls
         * back to the given id, one is taken as is, and several go to the polygon whose normal is
         * most nearly parallel to the side face's normal by |dot|. Normals are computed lazily and
         * cached; candidates without a normal are passed over, leaving the first candidate if none
         * has one.
         */
        public void finish(Raster3D_V2 volume) {
            if (!thicken) {
                return;
            }
            // Counts lookups with no candidate; held in an array so the lambda can update it.
            int[] failures = new int[] { 0 };
            GetThickenId supply;
            if (uniformGroups) {
                supply = (edge, nrm, val) -> val;
            } else {
                Point3d[][] polys = polyPoints;
                Map<Integer, Vector3d> normals = new HashMap<>();
                Function<Integer, Vector3d> getNormal = i -> {
                    return Util3D.simplePolygonNormal(Arrays.asList(polys[i]), true);
                };
                int[] ids = faceIds;
                supply = (edge, nrm, val) -> {
                    List<Integer> cands = collapsedEdges.getOrDefault(edge, Collections.emptyList());
                    if (cands.isEmpty()) {
                        // No source face recorded for this edge; fall back to the given group ID.
                        failures[0]++;
                        return val;
                    }
                    int bestI = cands.get(0);
                    if (cands.size() > 1) {
                        double bestValue = Double.NEGATIVE_INFINITY;
                        for (Integer i : cands) {
                            Vector3d nrm2 = normals.computeIfAbsent(i, getNormal);
                            if (nrm2 == null) continue;
                            double value = Math.abs(nrm2.dot(nrm));
                            if (value > bestValue) {
                                bestValue = value;
                                bestI = i;
                            }
                        }
                    }
                    return ids[bestI];
                };
            }
            volume.thicken(thickenId, supply);
        }
    }

    /**
     * Collects a traced outline for the scan fill. It picks the working plane by index extents,
     * dropping the axis with the smallest extent (ties prefer XY, then XZ), and files each step
     * along an in-plane axis into that axis's scan list. It also counts how often each unordered
     * grid step is traced.
     */
    private class ScanLineBoundsAdder {
        private final Plane3d d_plane;
        private final int d_planeAlign;
        private final Point3i d_min;
        private final Point3i d_max;
        private final Map<Edgei, Integer> d_edgeCounts;
        private final BiFunction<Integer, Integer, Integer> s_isum = (e0, e1) -> e0 + e1;
        private final List<int[]>[] xScanBounds;
        private final List<int[]>[] yScanBounds;
        /**
         * Orders scan points by their first value.
         */
        private final Comparator<int[]> d_comp = new Comparator<int[]>() {

            @Override
            public int compare(int[] o1, int[] o2) {
                return o1[0] - o2[0];
            }
        };

        /**
         * Arrays are sized by extent, one list per row or column between the min and max grid
         * lines. Extents x 4, y 1, z 3 fail the XY test since 1 < 3, pass the XZ one, and give 4
         * column lists and 3 row lists.
         */
        public ScanLineBoundsAdder(Plane3d pln, Point3i min, Point3i max) {
            d_plane = pln;
            d_min = min;
            d_max = max;
            int xd = max.x - min.x;
            int yd = max.y - min.y;
            int zd = max.z - min.z;
            int planeAlign = 0;
            if (xd >= zd && yd >= zd) {
                planeAlign = 0;
                xScanBounds = new ArrayList[xd];
                yScanBounds = new ArrayList[yd];
            } else if (zd >= yd && xd >= yd) {
                planeAlign = 1;
                xScanBounds = new ArrayList[xd];
                yScanBounds = new ArrayList[zd];
            } else {
                planeAlign = 2;
                xScanBounds = new ArrayList[yd];
                yScanBounds = new ArrayList[zd];
            }
            d_planeAlign = planeAlign;
            this.d_edgeCounts = new HashMap<>();
        }

        /**
         * Steps traced an even number of times; Edgei equality is unordered, so a step traced once
         * in each direction counts twice.
         */
        public Collection<Edgei> getCollapsedEdges() {
            return d_edgeCounts.entrySet().stream().filter(e -> e.getValue() % 2 == 0).map(e -> e.getKey()).collect(Collectors.toList());
        }

        /**
         * Reads both ends in local order (first, second, normal). A step along the second axis is
         * filed in yScanBounds at the lower of its two rows with the point's (first, normal); a
         * step along the first axis goes to xScanBounds at the lower column with (second, normal);
         * a step along the normal only is left out of the scans. Every step is counted as an
         * unordered edge.
         */
        public void add(Point3i pos0, Point3i pos1) {
            int p00, p01, p02;
            int p10, p11;
            int min0, min1;
            switch (d_planeAlign) {
            case 0: {
                p00 = pos0.x;
                p01 = pos0.y;
                p02 = pos0.z;
                p10 = pos1.x;
                p11 = pos1.y;
                min0 = d_min.x;
                min1 = d_min.y;
            }
                break;

            case 1: {
                p00 = pos0.x;
                p01 = pos0.z;
                p02 = pos0.y;
                p10 = pos1.x;
                p11 = pos1.z;
                min0 = d_min.x;
                min1 = d_min.z;
            }
                break;
            case 2:
            default: {
                p00 = pos0.y;
                p01 = pos0.z;
                p02 = pos0.x;
                p10 = pos1.y;
                p11 = pos1.z;
                min0 = d_min.y;
                min1 = d_min.z;
            }
                break;
            }

            if (p01 != p11) {
                final int ix = Math.min(p01, p11) - min1;
                List<int[]> l = yScanBounds[ix];
                if (l == null) {
                    l = new ArrayList<>(2);
                    yScanBounds[ix] = l;
                }
                l.add(new int[] { p00, p02 });
            } else if (p00 != p10) {
                final int ix = Math.min(p00, p10) - min0;
                List<int[]> l = xScanBounds[ix];
                if (l == null) {
                    l = new ArrayList<>(2);
                    xScanBounds[ix] = l;
                }
                l.add(new int[] { p01, p02 });
            }

            // Add to "edge" counts to find aggregated seams
            d_edgeCounts.merge(new Edgei(new Point3i(pos0), new Point3i(pos1)), 1, s_isum);
        }

        /**
         * Must run before rasterizeLocalPoly pairs the entries; each list is ordered by its first
         * value, and the stable object sort keeps equal values in insertion order.
         */
        public void sortScans() {
            sortScans(xScanBounds);
            sortScans(yScanBounds);
        }

        private void sortScans(List<int[]>[] bnds) {
            for (int i = 0; i < bnds.length; i++) {
                List<int[]> l = bnds[i];
                if (l == null) continue;
                int[][] arr = l.toArray(new int[l.size()][]);
                Arrays.sort(arr, d_comp);
                l = new ArrayList<>(arr.length);
                for (int j = 0; j < arr.length; j++) {
                    l.add(arr[j]);
                }
                bnds[i] = l;
            }
        }

    }

    /**
     * Integer matrix used to permute axes; transform overwrites its argument with the product and
     * returns it.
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

        public <T extends Tuple3i> T transform(T pnt) {
            pnt.set(m00 * pnt.x + m01 * pnt.y + m02 * pnt.z, //
                    m10 * pnt.x + m11 * pnt.y + m12 * pnt.z, //
                    m20 * pnt.x + m21 * pnt.y + m22 * pnt.z);
            return pnt;
        }
    }

    /**
     * Four-argument function, used to build the lazy id suppliers in thicken.
     */
    private static interface QuadFunction<T1, T2, T3, T4, R> {
        R apply(T1 v1, T2 v2, T3 v3, T4 v4);
    }

    /**
     * Maps a side face's grid edge, its normal and a fallback id to the group id for that face.
     */
    private static interface GetThickenId {
        int get(Edgei edge, Vector3d nrmComp, int id);
    }

    private static enum Dir {
        X, Y, Z
    }
}
