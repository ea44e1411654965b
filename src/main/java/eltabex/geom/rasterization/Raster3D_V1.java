/*
 * Rasterizes polygons and closed solids onto a rectilinear grid whose cell boundaries are the x, y
 * and z division arrays, recording for each touched cell index the groups that reached it.
 * setDivisions must run first: it stores the divisions and builds the bounding box that every
 * polygon is clipped to. A polygon is clipped, its edges are walked cell by cell with a 3D march
 * built from three 2D nearest-centre tests, and lines through cell centres along each axis then
 * pick up the cells where the face crosses them. A solid first marks its clipped face outlines,
 * then casts rays through cell centres along each axis, pairs the sorted surface hits into
 * entry/exit spans and fills the cells between them. Every add goes through the shared current
 * group, which callers set before adding, and getListings later reduces each cell to its first or
 * last group.
 */
package eltabex.geom.rasterization;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.ConvexPolygon;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Solid3D;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

public class Raster3D_V1 implements IRaster3D {

    /**
     * Collision preferences for getListings: when several groups reach one cell, FIRST keeps the
     * earliest group recorded for it and LAST the latest; any value other than COLLPREF_FIRST
     * behaves as LAST.
     */
    public static final int COLLPREF_FIRST = 0;
    public static final int COLLPREF_LAST = 1;

    /**
     * Tolerance used by d_comp, by the march tie-breaks and by the face alignment test.
     */
    private static final double EPSILON = 1e-09; // ep for intersection

    /**
     * Axis directions of the probe lines and rays cast along x, y and z.
     */
    private static final Vector3d XPOS = new Vector3d(1, 0, 0);
    private static final Vector3d YPOS = new Vector3d(0, 1, 0);
    private static final Vector3d ZPOS = new Vector3d(0, 0, 1);

    /**
     * Box spanned by the outermost divisions, held as six polygons; polygons are clipped to it
     * before their cells are walked, so the walked indices stay on the grid.
     */
    private ConvexVolume d_rastVolume;

    /**
     * Division coordinates per axis; n divisions give n-1 cells, and cell i spans d_xDiv[i] to
     * d_xDiv[i+1]. The binary search in getUnclampedBoundIndex needs them sorted ascending. The
     * arrays are kept as passed, not copied.
     */
    private double[] d_xDiv;
    private double[] d_yDiv;
    private double[] d_zDiv;

    private int d_collisionPref;

    /**
     * Group recorded with every cell added through addCell; the rasterize methods reset it per
     * face or per hit, so it must be set before each add.
     */
    private int d_currGroup;

    private final CellList d_cells;

    /**
     * Treats values within EPSILON as equal, so a coordinate lying on a division line (up to
     * rounding) is found by the binary search as an exact hit rather than an insertion point.
     */
    static final theUtil.DoubleComparator d_comp = new theUtil.DoubleComparator() {
        public int compare(double d1, double d2) {
            if (doubleEq(d1, d2, EPSILON)) {
                return 0;
            } else {
                return Double.compare(d1, d2);
            }
        }
    };

    public Raster3D_V1(double[] xDiv, double[] yDiv, double[] zDiv, int collisionPref) {
        this(xDiv, yDiv, zDiv, 0, collisionPref);
    }

    /**
     * d_cells is created before setDivisions runs, because setDivisions starts by clearing it.
     */
    public Raster3D_V1(double[] xDiv, double[] yDiv, double[] zDiv, int group, int collisionPref) {
        assert (xDiv.length > 0 && yDiv.length > 0 && zDiv.length > 0);
        setCurrentGroup(group);

        d_collisionPref = collisionPref;
        d_cells = new CellList();

        setDivisions(xDiv, yDiv, zDiv);
    }

    @Override
    public void finalizeData() { }

    private static double[] getCenters(double[] divs) {
        double[] centers = new double[divs.length - 1];
        for (int i=0 ; i<centers.length ; i++)
            centers[i] = (divs[i] + divs[i+1]) * 0.5;
        return centers;
    }

    @Override
    public void setDivisions(double[] xDiv, double[] yDiv, double[] zDiv) {
        // Clearing first drops cells indexed against an old grid. With any null array the method
        // returns here, and the previous divisions and clipping box stay in place.
        clear();

        if (xDiv == null || yDiv == null || zDiv == null)
            return;

        d_xDiv = xDiv;
        d_yDiv = yDiv;
        d_zDiv = zDiv;


        // set rasterization volume
        double xMin = d_xDiv[0];
        double xMax = d_xDiv[d_xDiv.length - 1];

        double yMin = d_yDiv[0];
        double yMax = d_yDiv[d_yDiv.length - 1];

        double zMin = d_zDiv[0];
        double zMax = d_zDiv[d_zDiv.length - 1];

        assert (xMin <= xMax && yMin <= yMax && zMin <= zMax) : "Inside out raster error";

        Point3d xMin_yMin_zMin = new Point3d(xMin, yMin, zMin);
        Point3d xMin_yMin_zMax = new Point3d(xMin, yMin, zMax);
        Point3d xMin_yMax_zMin = new Point3d(xMin, yMax, zMin);
        Point3d xMin_yMax_zMax = new Point3d(xMin, yMax, zMax);

        Point3d xMax_yMin_zMin = new Point3d(xMax, yMin, zMin);
        Point3d xMax_yMin_zMax = new Point3d(xMax, yMin, zMax);
        Point3d xMax_yMax_zMin = new Point3d(xMax, yMax, zMin);
        Point3d xMax_yMax_zMax = new Point3d(xMax, yMax, zMax);

        // Faces at xMin, xMax, yMin, yMax, zMin and zMax, in that order. clipPolyToPoly keeps the
        // side where the plane's dot product is non-negative, so the corner order of each face
        // decides which side survives clipping.
        ConvexPolygon[] planes = new ConvexPolygon[] {
            new ConvexPolygon(true, xMin_yMin_zMin, xMin_yMax_zMin, xMin_yMax_zMax, xMin_yMin_zMax),
            new ConvexPolygon(true, xMax_yMin_zMin, xMax_yMin_zMax, xMax_yMax_zMax, xMax_yMax_zMin),

            new ConvexPolygon(true, xMin_yMin_zMin, xMin_yMin_zMax, xMax_yMin_zMax, xMax_yMin_zMin),
            new ConvexPolygon(true, xMax_yMax_zMin, xMax_yMax_zMax, xMin_yMax_zMax, xMin_yMax_zMin),

            new ConvexPolygon(true, xMin_yMin_zMin, xMax_yMin_zMin, xMax_yMax_zMin, xMin_yMax_zMin),
            new ConvexPolygon(true, xMin_yMin_zMax, xMin_yMax_zMax, xMax_yMax_zMax, xMax_yMin_zMax)
        };

        d_rastVolume = new ConvexVolume(planes);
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

    public void setCurrentGroup(int pairGroup) {
        d_currGroup = pairGroup;
    }

    @Override
    public void clear() {
        d_cells.clear();
    }

    @Override
    public CellListing[] getListings(boolean skipSurf) {
        // With no cells the result is an empty array rather than one empty listing.
        if (d_cells.d_cells.isEmpty())
            return new CellListing[0];

        CellListing listing = new CellListing();
        // Each cell is reduced to one group by d_collisionPref; skipSurf is not read, and the
        // three face listings are always empty.
        listing.cell = d_cells.getCellListings(d_collisionPref);
        listing.yz = listing.xz = listing.xy = new Pair[0];
        return new CellListing[]{ listing };
    }

    @Override
    public boolean merge(IRaster3D rhsI) {
        // Only another Raster3D_V1 can be merged; any other implementation returns false and
        // leaves this raster unchanged.
        if (!(rhsI instanceof Raster3D_V1))
            return false;

        Raster3D_V1 rhs = (Raster3D_V1) rhsI;

        // Merge cells
        for (Map.Entry<Point3i, int[]> entry : rhs.d_cells.d_cells.entrySet()) {
            int[] grps = entry.getValue();
            for (int grp : grps)
                d_cells.addCell(entry.getKey(), grp);
        }

        return true;
    }



    private void addCell(Point3i index) {
        d_cells.addCell(index, d_currGroup);
    }

    @Override
    public void rasterizeShell(boolean closed, int group, int[] pairGroups, Point3d[][] faces) {
        // closed and group are not read. pairGroups[i] tags faces[i], and the loop runs over
        // pairGroups, so faces needs at least that many entries; afterwards the current group
        // stays at the last face's value.
        for (int i=0 ; i<pairGroups.length ; i++) {
            setCurrentGroup(pairGroups[i]);
            rasterizeSimplePolygon(faces[i]);
        }
    }

    public void rasterizeSimplePolygon(Point3d... vertices) {
        // Clipping can place vertices on top of each other where a vertex lay on a box plane, and
        // removing them keeps zero-length edges out of the march. A polygon wholly outside the
        // box, or made of one repeated point, comes back empty.
        vertices = clipConvexPoly(vertices);
        vertices = deleteAdjacentDuplicates(1e-9, vertices);
        if (vertices.length <= 0) // Rasterize nothing if no poly remains
            return;
        // One or two remaining points still get here; rasterizeClippedConvexPoly then marks only
        // their edge cells.
        rasterizeClippedConvexPoly(vertices);
    }



    /**
     * Widens the component-wise bounds min and max to include toAdd, each axis on its own.
     */
    private static void addToMinMax(Point3i min, Point3i max, Point3i toAdd) {
        if (toAdd.x < min.x)
            min.x = toAdd.x;
        if (toAdd.x > max.x)
            max.x = toAdd.x;

        if (toAdd.y < min.y)
            min.y = toAdd.y;
        if (toAdd.y > max.y)
            max.y = toAdd.y;

        if (toAdd.z < min.z)
            min.z = toAdd.z;
        if (toAdd.z > max.z)
            max.z = toAdd.z;
    }

    /**
     * Walks every edge, including the closing one from the last vertex back to the first, marks
     * its cells and widens min/max by both endpoint cells. A single vertex gives a zero-length
     * edge that marks its own cell, and two vertices give the same segment walked in both
     * directions.
     */
    private void rasterizeClippedEdges(Point3i min, Point3i max, Point3d... vertices) {
        Point3d start, end;
        Point3i startInd, endInd;

        int endI;
        for (int i=0 ; i<vertices.length ; i++) {
            endI = (i + 1) % vertices.length;

            start = vertices[i];
            end = vertices[endI];

            startInd = getIndex(start);
            endInd = getIndex(end);

            rasterizeLineSeg(start, end, startInd, endInd);

            addToMinMax(min, max, startInd);
            addToMinMax(min, max, endInd);
        }
    }

    /**
     * The bounds start inverted, so the first addToMinMax call replaces them with real indices.
     */
    private void rasterizeClippedConvexPoly(Point3d... vertices) {
        Point3i min = new Point3i(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        Point3i max = new Point3i(Integer.MIN_VALUE + 1, Integer.MIN_VALUE + 1, Integer.MIN_VALUE + 1);

        // Edge cells and index bounds come first; a point or segment stops after this, since the
        // face passes below need a plane.
        rasterizeClippedEdges(min, max, vertices);

        // Early exit if not a true polygon
        if (vertices.length < 3)
            return;

        ConvexPolygon poly = new ConvexPolygon(true, vertices);

        Point3d hit = new Point3d();

        double y, z;
        // Casts a line parallel to x through the centre of each (j, k) cell, for k from min.z to
        // max.z-1 and j likewise. Where the line meets the polygon within 1e-6, the cell holding
        // the hit's x is marked, which reaches interior face cells that no edge touches.
        for (int k=min.z ; k<max.z ; k++) {
            for (int j=min.y ; j<max.y ; j++) {
                z = (d_zDiv[k] + d_zDiv[k+1]) * 0.5;
                y = (d_yDiv[j] + d_yDiv[j+1]) * 0.5;

                Point3d start = new Point3d(d_xDiv[0], y, z);
                Point3d end = new Point3d(d_xDiv[d_xDiv.length-1], y, z);

                // checking y and z intersects plane
                if (Inter3D.lineSegPolyIntersection(hit, start, end, XPOS, poly.d_plane, 1e-6, poly.d_points)) {
                    addCell(new Point3i(getClampedBoundIndex(d_xDiv, hit.x), j, k));
                }
            }
        }

        // Same probe along y over x and z cell centres. A plane that contains the x direction is
        // never hit by the x lines, so this pass and the z pass cover such faces.
        for (int k=min.z ; k<max.z ; k++) {
            for (int i=min.x ; i<max.x ; i++) {
                z = (d_zDiv[k] + d_zDiv[k+1]) * 0.5;
                double x = (d_xDiv[i] + d_xDiv[i+1]) * 0.5;

                Point3d start = new Point3d(x, d_yDiv[0], z);
                Point3d end = new Point3d(x, d_yDiv[d_yDiv.length-1], z);

                // checking x and z intersects plane
                if (Inter3D.lineSegPolyIntersection(hit, start, end, YPOS, poly.d_plane, 1e-6, poly.d_points)) {
                    addCell(new Point3i(i, getClampedBoundIndex(d_yDiv, hit.y), k));
                }
            }
        }

        // Third pass along z; a cell found by more than one pass is still stored once, because
        // addCell ignores a group the cell already has.
        for (int j=min.y ; j<max.y ; j++) {
            for (int i=min.x ; i<max.x ; i++) {
                y = (d_yDiv[j] + d_yDiv[j+1]) * 0.5;
                double x = (d_xDiv[i] + d_xDiv[i+1]) * 0.5;

                Point3d start = new Point3d(x, y, d_zDiv[0]);
                Point3d end = new Point3d(x, y, d_zDiv[d_zDiv.length-1]);

                // checking x and y intersects plane
                if (Inter3D.lineSegPolyIntersection(hit, start, end, ZPOS, poly.d_plane, 1e-6, poly.d_points)) {
                    addCell(new Point3i(i, j, getClampedBoundIndex(d_zDiv, hit.z)));
                }
            }
        }
    }

    private void rasterizeLineSeg(Point3d... vertices) {
        rasterizeLineSeg(vertices[0], vertices[1], getIndex(vertices[0]), getIndex(vertices[1]));
    }

    /**
     * Marks every cell from startInd to endInd inclusive. When the endpoint cells share two of
     * their three indices the cells form a straight row and are filled directly; otherwise they
     * are walked one step at a time.
     */
    private void rasterizeLineSeg(Point3d start, Point3d end, Point3i startInd, Point3i endInd) {
        int difI = Math.abs(endInd.x - startInd.x);
        int difJ = Math.abs(endInd.y - startInd.y);
        int difK = Math.abs(endInd.z - startInd.z);

        int currI = startInd.x;
        int currJ = startInd.y;
        int currK = startInd.z;

        if (difJ == 0 && difK == 0) { // min/max x
            final int minInd = Math.min(startInd.x, endInd.x);
            final int maxInd = Math.max(startInd.x, endInd.x);
            for (int i = minInd; i <= maxInd; i++)
                addCell(new Point3i(i, currJ, currK));
        } else if (difI == 0 && difK == 0) { // min/max y
            final int minInd = Math.min(startInd.y, endInd.y);
            final int maxInd = Math.max(startInd.y, endInd.y);
            for (int j = minInd; j <= maxInd; j++)
                addCell(new Point3i(currI, j, currK));
        } else if (difI == 0 && difJ == 0) { // min/max z
            final int minInd = Math.min(startInd.z, endInd.z);
            final int maxInd = Math.max(startInd.z, endInd.z);
            for (int k = minInd; k <= maxInd; k++)
                addCell(new Point3i(currI, currJ, k));
        } else {
            MarchTester3D marchTester = new MarchTester3D(start, end, d_xDiv, d_yDiv, d_zDiv);

            // Step directions come from the coordinates; indices grow with coordinates, so they
            // point the same way as the index differences.
            int nextI = end.x >= start.x ? 1 : -1;
            int nextJ = end.y >= start.y ? 1 : -1;
            int nextK = end.z >= start.z ? 1 : -1;

            boolean doneI, doneJ, doneK;

            // Each step adds the current cell, stops once all three indices reach the end cell,
            // and otherwise asks the tester which axes to advance. Axes already at their end index
            // are passed as not moving, and several axes may advance together, which gives a
            // diagonal step.
            while (true) {
                addCell(new Point3i(currI, currJ, currK));

                doneI = (currI == endInd.x);
                doneJ = (currJ == endInd.y);
                doneK = (currK == endInd.z);

                if (doneI && doneJ && doneK)
                    return;

                marchTester.test(!doneI, !doneJ, !doneK, currI, currJ, currK, currI + nextI, currJ + nextJ, currK + nextK);

                if (marchTester.marchX())
                    currI += nextI;
                if (marchTester.marchY())
                    currJ += nextJ;
                if (marchTester.marchZ())
                    currK += nextK;
            }
        }
    }

    @Override
    public void rasterizeSolid(boolean closed, int group, int[] pairGroups, Point3d[][] faces) {
        // Faces that deleteAdjacentDuplicates reduces to fewer than three points are dropped
        // together with their group, so validFaces and validGrps stay aligned by position. The
        // cleaned arrays are also written back into the caller's faces array.
        List<Point3d[]> validFaces = new ArrayList<>(faces.length);
        List<Integer> validGrps = new ArrayList<>(faces.length);
        for (int i=0 ; i<faces.length ; i++) {
            faces[i] = deleteAdjacentDuplicates(1e-9, faces[i]);
            if (faces[i].length >= 3) {
                validFaces.add(faces[i]);
                validGrps.add(pairGroups[i]);
            }
        }

        ///////////////////////////////////////////
        // Set surface cells and get min/max indexes of rasterization...
        Point3i min = new Point3i(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        Point3i max = new Point3i(Integer.MIN_VALUE + 1, Integer.MIN_VALUE + 1, Integer.MIN_VALUE + 1);

        Point3d[] clippedFace;
        // Surface cells come from the clipped face outlines under each face's group; the bounds
        // gathered here limit the three ray passes below.
        for (int i=0 ; i<validFaces.size() ; i++) {
            setCurrentGroup(validGrps.get(i));

            clippedFace = clipConvexPoly(validFaces.get(i));
            for (int j=0 ; j<clippedFace.length ; j++)
                rasterizeClippedEdges(min, max, clippedFace);
        }
        ///////////////////////////////////////////


        // Create solid
        Solid3D solid = new Solid3D(validFaces);

        // Use a map to map faces to groups...
        Map<Solid3D.Face, Integer> facePairGrps = new IdentityHashMap(solid.getFaces().length);
        // Pairs faces with groups by position, so it depends on getFaces returning the faces in
        // validFaces order. The map is keyed by identity, since ray hits report the face object
        // itself.
        for (int i=0 ; i<validFaces.size() ; i++)
            facePairGrps.put(solid.getFaces()[i], validGrps.get(i));


        ////////////////////////////////
        // For filling solid volume, store directions and fill in second pass...
        // Store localx, localy, localStartz, localEndz
        List<FillRange> xFill = new ArrayList<>();
        // Interior spans are collected during the three passes and applied only at the end, so
        // every surface cell found by any pass gets its face group before the fill adds cells
        // under the group current at that point. A FillRange holds a ray's two fixed indices and
        // the first and last cell of the span along it.
        List<FillRange> yFill = new ArrayList<>();
        List<FillRange> zFill = new ArrayList<>();
        ////////////////////////////////


        // temp variables for x, y, z
        int x, y, z;


        ////////////
        // Fill in (x) rays
        ////////////
        {
            List<RayFaceIntersection> intersects = null;

            double ty, tz; // temp y, z
            Point3d xLineStart = new Point3d();
            Point3d xLineEnd = new Point3d();

            // Cell index of each hit on the current ray, sorted below to pair the hits.
            int[] tempInds = new int[solid.getVerts().length*2];

            // One ray through the centre of every (y, z) cell within the inclusive bounds,
            // starting at the grid's low x edge and pointing along +x.
            for (z=min.z ; z<=max.z ; z++) {
                for (y=min.y ; y<=max.y ; y++) {

                    tz = (d_zDiv[z] + d_zDiv[z + 1]) * 0.5;
                    ty = (d_yDiv[y] + d_yDiv[y + 1]) * 0.5;

                    xLineStart.set(d_xDiv[0], ty, tz);
                    xLineEnd.set(d_xDiv[d_xDiv.length - 1], ty, tz);

                    intersects = getRaySolidIntersections(xLineStart, XPOS, solid);

                    // An empty or odd hit count cannot be paired into entry and exit points, so
                    // the whole ray is skipped, including its surface cells.
                    if (intersects.isEmpty() || (intersects.size() % 2) != 0) {
                        continue;
                    }

                    RayFaceIntersection intersect;
                    for (int k=0 ; k<intersects.size() ; k++) {
                        intersect = intersects.get(k);

                        // Kept unclamped so hits before or past the grid keep indices below 0 or
                        // at d_xDiv.length-1 and beyond, which the span logic needs; only hits on
                        // the grid mark a surface cell, under the hit face's group.
                        x = getUnclampedBoundIndex(d_xDiv, intersect.d_intersection.x, 1);
                        if (x >= 0 && x < d_xDiv.length-1) {
                            setCurrentGroup(facePairGrps.get(intersect.d_face));
                            addCell(new Point3i(x, y, z));
                        }

                        tempInds[k] = x;
                    }

                    // sort indexs
                    Arrays.sort(tempInds, 0, intersects.size());

                    // add fill ranges
                    int localI, localJ;
                    int beginZ, endZ;

                    // After sorting, hits pair as (entry, exit) in order along the ray. Each pair
                    // is clamped to -1 and length-1, and the cells strictly between the two
                    // boundary cells are filled. With six divisions (cells 0..4), hits in cells 1
                    // and 4 fill 2..3; hits at -3 and 7 clamp to -1 and 5 and fill 0..4.
                    for (int i=0 ; i<intersects.size() ; i+=2) {
                        localI = tempInds[i];
                        localJ = tempInds[i+1];

                        // As the pair is sorted, this reduces to the exit index being at least 0
                        // and the entry index at most length-2, so the span overlaps the grid.
                        if ((localI >= 0 || localJ >= 0) && (localI <= d_xDiv.length-2 || localJ <= d_xDiv.length-2)) {
                            if (localI < -1)
                                localI = -1;
                            if (localJ > d_xDiv.length-1)
                                localJ = d_xDiv.length-1;

                            beginZ = localI + 1;
                            endZ = localJ - 1;

                            // An x span is stored as (y, z, first x, last x); the final loop puts
                            // the varying index back into the first slot.
                            xFill.add(new FillRange(y, z, beginZ, endZ));
                        }
                    }
                }
            }
        }
        ////////////


        ////////////
        // Fill in (y) rays
        ////////////
        {
            List<RayFaceIntersection> intersects = null;

            double tx, tz; // temp x, z
            Point3d yLineStart = new Point3d();
            Point3d yLineEnd = new Point3d();

            int[] tempInds = new int[solid.getVerts().length*2];

            // Same scheme with rays along +y through each (x, z) cell centre; spans are stored as
            // (x, z, first y, last y).
            for (z=min.z ; z<=max.z ; z++) {
                for (x=min.x ; x<=max.x ; x++) {

                    tz = (d_zDiv[z] + d_zDiv[z + 1]) * 0.5;
                    tx = (d_xDiv[x] + d_xDiv[x + 1]) * 0.5;

                    yLineStart.set(tx, d_yDiv[0], tz);
                    yLineEnd.set(tx, d_yDiv[d_yDiv.length - 1], tz);

                    intersects = getRaySolidIntersections(yLineStart, YPOS, solid);

                    if (intersects.isEmpty() || (intersects.size() % 2) != 0) {
                        continue;
                    }

                    RayFaceIntersection intersect;
                    for (int k=0 ; k<intersects.size() ; k++) {
                        intersect = intersects.get(k);

                        y = getUnclampedBoundIndex(d_yDiv, intersect.d_intersection.y, 1);
                        if (y >= 0 && y < d_yDiv.length-1) {
                            setCurrentGroup(facePairGrps.get(intersect.d_face));
                            addCell(new Point3i(x, y, z));
                        }

                        tempInds[k] = y;
                    }

                    // sort indexs
                    Arrays.sort(tempInds, 0, intersects.size());

                    // add fill ranges
                    int localI, localJ;
                    int beginZ, endZ;

                    for (int i=0 ; i<intersects.size() ; i+=2) {
                        localI = tempInds[i];
                        localJ = tempInds[i+1];

                        if ((localI >= 0 || localJ >= 0) && (localI <= d_yDiv.length-2 || localJ <= d_yDiv.length-2)) {
                            if (localI < -1)
                                localI = -1;
                            if (localJ > d_yDiv.length-1)
                                localJ = d_yDiv.length-1;

                            beginZ = localI + 1;
                            endZ = localJ - 1;

                            yFill.add(new FillRange(x, z, beginZ, endZ));
                        }
                    }
                }
            }
        }
        ////////////


        ////////////
        // Fill in (z) rays
        ////////////
        {
            List<RayFaceIntersection> intersects = null;

            double tx, ty; // temp x, y
            Point3d zLineStart = new Point3d();
            Point3d zLineEnd = new Point3d();

            int[] tempInds = new int[solid.getVerts().length*2];

            // Same scheme with rays along +z through each (x, y) cell centre; spans are stored as
            // (x, y, first z, last z).
            for (y=min.y ; y<=max.y ; y++) {
                for (x=min.x ; x<=max.x ; x++) {

                    ty = (d_yDiv[y] + d_yDiv[y + 1]) * 0.5;
                    tx = (d_xDiv[x] + d_xDiv[x + 1]) * 0.5;

                    zLineStart.set(tx, ty, d_zDiv[0]);
                    zLineEnd.set(tx, ty, d_zDiv[d_zDiv.length - 1]);

                    intersects = getRaySolidIntersections(zLineStart, ZPOS, solid);

                    if (intersects.isEmpty() || (intersects.size() % 2) != 0) {
                        continue;
                    }

                    RayFaceIntersection intersect;
                    for (int k=0 ; k<intersects.size() ; k++) {
                        intersect = intersects.get(k);

                        z = getUnclampedBoundIndex(d_zDiv, intersect.d_intersection.z, 1);
                        if (z >= 0 && z < d_zDiv.length-1) {
                            setCurrentGroup(facePairGrps.get(intersect.d_face));
                            addCell(new Point3i(x, y, z));
                        }

                        tempInds[k] = z;
                    }

                    // sort indexs
                    Arrays.sort(tempInds, 0, intersects.size());

                    // add fill ranges
                    int localI, localJ;
                    int beginZ, endZ;

                    for (int i=0 ; i<intersects.size() ; i+=2) {
                        localI = tempInds[i];
                        localJ = tempInds[i+1];

                        if ((localI >= 0 || localJ >= 0) && (localI <= d_zDiv.length-2 || localJ <= d_zDiv.length-2)) {
                            if (localI < -1)
                                localI = -1;
                            if (localJ > d_zDiv.length-1)
                                localJ = d_zDiv.length-1;

                            beginZ = localI + 1;
                            endZ = localJ - 1;

                            zFill.add(new FillRange(x, y, beginZ, endZ));
                        }
                    }
                }
            }
        }



        ////////////
        // Actually add fill ranges
        ////////////
        for (FillRange range : xFill)
            for (z=range.localZBegin ; z<=range.localZEnd ; z++)
                addCell(new Point3i(z, range.localx, range.localy));

        // The loop variable is the varying index: first slot for x rays, second here, third for z
        // rays. A span whose first cell is past its last, such as hits in adjacent cells, adds
        // nothing, and every fill cell takes the group last set by setCurrentGroup.
        for (FillRange range : yFill)
            for (z=range.localZBegin ; z<=range.localZEnd ; z++)
                addCell(new Point3i(range.localx, z, range.localy));

        for (FillRange range : zFill)
            for (z=range.localZBegin ; z<=range.localZEnd ; z++)
                addCell(new Point3i(range.localx, range.localy, z));
    }

    private Point3d[] clipConvexPoly(Point3d... vertices) {
        return clipPolyToVolume(d_rastVolume, vertices);
    }

    /**
     * Clips against the six box faces in turn, feeding each result into the next; once a stage
     * returns no vertices, the rest stay empty.
     */
    private static Point3d[] clipPolyToVolume(ConvexVolume volume, Point3d... vertices) {
        for (ConvexPolygon plane : volume.d_polys)
            vertices = clipPolyToPoly(plane, vertices);

        return vertices;
    }

    /**
     * One Sutherland–Hodgman stage. It walks each edge, including the closing one, keeps the
     * vertices on the kept side and inserts the crossing point right after the current vertex
     * whenever an edge changes side. Kept vertices are the input objects; only crossing points are
     * new.
     */
    private static Point3d[] clipPolyToPoly(ConvexPolygon poly, Point3d... vertices) {
        List<Point3d> newPoints = new LinkedList<>();

        Point3d currVert, nextVert, pos;
        boolean currInside, nextInside;

        for (int i=0 ; i<vertices.length ; i++) {
            currVert = vertices[i];
            nextVert = vertices[(i+1) % vertices.length];

            // A vertex exactly on the plane has a dot product of 0 and counts as inside, so it is
            // kept and no crossing is added for it.
            currInside = poly.d_plane.dot(currVert) >= 0;
            nextInside = poly.d_plane.dot(nextVert) >= 0;

            if (currInside) {
                newPoints.add(currVert);
            }

            // Exactly one endpoint is inside. If linePlaneIntersection reports no point, that
            // crossing is simply missing from the output.
            if ((!currInside || !nextInside) && (currInside || nextInside)) {
                pos = new Point3d();
                if (Inter3D.linePlaneIntersection(pos, currVert, nextVert, poly.d_plane, 0)) {
                    newPoints.add(pos);
                }
            }
        }

        return newPoints.toArray(new Point3d[newPoints.size()]);
    }

    private static <T> T[] deleteAdjacentDuplicates(Class<T> clazz, T... vertices) {
        if (vertices.length <= 1)
            return vertices;

        List<T> newPoints = new ArrayList<>(vertices.length);

        T currVert, nextVert;

        for (int i=0 ; i<vertices.length ; i++) {
            currVert = vertices[i];
            nextVert = vertices[(i+1) % vertices.length];

            if (!currVert.equals(nextVert)) {
                newPoints.add(currVert);
            }
        }

        return newPoints.size() != vertices.length ? newPoints.toArray((T[])Array.newInstance(clazz, newPoints.size())) : vertices;
    }

    /**
     * Drops each vertex that lies within epsilon of the next one, with the last compared to the
     * first, so only the last vertex of each run of near-equal neighbours survives: A, A, B
     * becomes A, B. When every vertex matches its neighbour, as with two equal points or three
     * copies of one point, the result is empty. The input array is returned itself when nothing
     * was removed.
     */
    private static Point3d[] deleteAdjacentDuplicates(double epsilon, Point3d... vertices) {
        if (vertices.length <= 1)
            return vertices;

        List<Point3d> newPoints = new ArrayList<>(vertices.length);

        Point3d currVert, nextVert;

        for (int i=0 ; i<vertices.length ; i++) {
            currVert = vertices[i];
            nextVert = vertices[(i+1) % vertices.length];

            if (!currVert.epsilonEquals(nextVert, epsilon)) {
                newPoints.add(currVert);
            }
        }

        return newPoints.size() != vertices.length ? newPoints.toArray(new Point3d[newPoints.size()]) : vertices;
    }

    /**
     * Cell holding each coordinate, clamped per axis, so points outside the grid map to the
     * nearest border cell.
     */
    private Point3i getIndex(Point3d vertex) {
        return new Point3i(
                getClampedBoundIndex(d_xDiv, vertex.x),
                getClampedBoundIndex(d_yDiv, vertex.y),
                getClampedBoundIndex(d_zDiv, vertex.z));
    }

    /**
     * Inclusive tolerance test on the absolute difference.
     */
    private static boolean doubleEq(double d1, double d2, double epsilon) {
        return Math.abs(d1 - d2) <= epsilon;
    }

    private static boolean doubleEq(Double d1, Double d2, double epsilon) {
        return Math.abs(d1 - d2) <= epsilon;
    }

    private static class ConvexVolume {
        public final ConvexPolygon[] d_polys;

        public ConvexVolume(ConvexPolygon[] polys) {
            d_polys = polys;
        }
    }

    /**
     * Maps each cell index to the groups that reached it, in arrival order. The LinkedHashMap
     * keeps cells in the order they were first added, which is also the order of getCellListings;
     * Point3i keys compare by value.
     */
    private class CellList {
        private Map<Point3i, int[]> d_cells;

        public CellList() {
            d_cells = new LinkedHashMap<>();
        }

        public void clear() {
            d_cells.clear();
        }

        /**
         * Builds a one-element group array per cell. A cell's array is never empty, because
         * addCell creates it with one group.
         */
        public Pair<Point3i, int[]>[] getCellListings(int pref) {
            Pair<Point3i, int[]>[] listings = new Pair[d_cells.size()];

            int currI = 0;
            for (Map.Entry<Point3i, int[]> entry : d_cells.entrySet()) {
                int[] pairGrps = entry.getValue();
                int pairGrp;

                if (pref == COLLPREF_FIRST)
                    pairGrp = pairGrps[0];
                else
                    pairGrp = pairGrps[pairGrps.length-1];

                listings[currI++] = new Pair<Point3i, int[]>(entry.getKey(), new int[]{ pairGrp });
            }

            return listings;
        }

        /**
         * Appends a group only when it is new for the cell, so the first entry is the earliest
         * group and the last is the latest new one. A growing array is replaced in the map, not
         * changed in place.
         */
        public void addCell(Point3i index, int group) {
            int[] currVals = d_cells.get(index);
            if (currVals == null) {
                currVals = new int[]{ group };
                d_cells.put(index, currVals);
            } else if (indexOf(currVals, group) == -1) {
                int[] newVals = new int[currVals.length+1];
                for (int i=0 ; i<currVals.length ; i++)
                    newVals[i] = currVals[i];
                newVals[currVals.length] = group;
                d_cells.put(index, newVals);
            }
        }

        private int indexOf(int[] arr, int query) {
            for (int i=0 ; i<arr.length ; i++)
                if (arr[i] == query)
                    return i;
            return -1;
        }
    }

    /**
     * One crossing of a ray with the solid's surface: the point, and the face whose group a
     * surface cell there takes.
     */
    private static class RayFaceIntersection {
        public Point3d d_intersection;
        public Solid3D.Face d_face;
    }



    /**
     * Implicit 2D line a*x + b*y + c = 0, with (a, b) the unit normal of the segment direction and
     * c chosen so the start point lies on it; distToPoint is then the perpendicular distance. For
     * (0,0) to (3,0): normal (0,-1), c = 0, and point (1,2) lies at distance 2.
     */
    private static class Line2d {
        public final Vector3d d_eq;

        public Line2d(double startX, double startY, double endX, double endY) {
            Vector2d v = new Vector2d(endX - startX, endY - startY);
            v.normalize();

            double x = v.y, y = -v.x, d = -(x*startX + y*startY);

            d_eq = new Vector3d(x, y, d);
        }

        public double distToPoint(Point2d center) {
            return Math.abs(center.x * d_eq.x + center.y * d_eq.y + d_eq.z);
        }
    }

    /**
     * For one 2D projection of a segment, decides whether to step along axis 1, axis 2 or both by
     * choosing the neighbouring cell whose centre is nearest the line. march1 and march2 hold the
     * result of the last test call.
     */
    private static class MarchTester2D {
        private final Line2d d_line;

        public boolean march1, march2;

        private final double[] d_div1;
        private final double[] d_div2;

        public MarchTester2D(Line2d line, double[] div1, double[] div2) {
            d_div1 = div1;
            d_div2 = div2;
            d_line = line;
        }

        /**
         * When only one axis still needs to move, that axis steps. Otherwise the default is an
         * axis-1 step, kept when cell (nextI, k) is closer to the line than the diagonal (nextI,
         * nextK). For a line from (0.5,0.2) to (2.5,1.2) over unit cells, from cell (0,0) the
         * centre (1.5,0.5) is about 0.18 away and (1.5,1.5) about 0.72, so only march1 is set.
         */
        public void test(boolean doMarch1, boolean doMarch2, final int i, final int k, final int nextI, final int nextK) {
            if (!doMarch1 && !doMarch2) {
                march1 = march2 = false;
                return;
            } else if (!doMarch1) {
                march1 = false;
                march2 = true;
                return;
            } else if (!doMarch2) {
                march1 = true;
                march2 = false;
                return;
            } else {
                march1 = true;
                march2 = false;
            }

            Point2d center;
            double distM, distT;

            center = getCellCenter(nextI, k);
            distM = d_line.distToPoint(center);
            center = getCellCenter(nextI, nextK);
            distT = d_line.distToPoint(center);

            // Equal distances (within EPSILON) keep the single axis-1 step when the axis-2 index
            // is decreasing; otherwise the diagonal goes on to the next comparison.
            if (doubleEq(distM, distT, EPSILON)) {
                if (k > nextK)
                    return;
            } else if (distM < distT) {
                return;
            }

            // The diagonal is at least as close as the axis-1 cell; now it is compared with the
            // pure axis-2 step (i, nextK). A closer diagonal, or a tie while axis 1 is increasing,
            // keeps both flags; otherwise only axis 2 steps.
            march2 = true;

            distM = distT;
            center = getCellCenter(i, nextK);
            distT = d_line.distToPoint(center);

            if (doubleEq(distM, distT, EPSILON)) {
                if (nextI > i)
                    return;
            } else if (distM < distT) {
                return;
            }

            march1 = false;
        }

        private Point2d getCellCenter(final int i, final int k) {
            return new Point2d((d_div1[i] + d_div1[i + 1]) * 0.5, (d_div2[k] + d_div2[k + 1]) * 0.5);
        }
    }

    /**
     * Combines three projections of one segment. An axis advances only when both projections
     * involving it agree: x needs march1 from XY and XZ, y needs march2 from XY and march1 from
     * YZ, and z needs march2 from XZ and YZ.
     */
    private static class MarchTester3D {
        private final MarchTester2D d_marchTesterXY;
        private final MarchTester2D d_marchTesterXZ;
        private final MarchTester2D d_marchTesterYZ;

        public MarchTester3D(Point3d start, Point3d end, double[] xDiv, double[] yDiv, double[] zDiv) {
            Line2d xyLine = new Line2d(start.x, start.y, end.x, end.y);
            Line2d xzLine = new Line2d(start.x, start.z, end.x, end.z);
            Line2d yzLine = new Line2d(start.y, start.z, end.y, end.z);

            d_marchTesterXY = new MarchTester2D(xyLine, xDiv, yDiv);
            d_marchTesterXZ = new MarchTester2D(xzLine, xDiv, zDiv);
            d_marchTesterYZ = new MarchTester2D(yzLine, yDiv, zDiv);
        }

        public void test(boolean doMarchX, boolean doMarchY, boolean doMarchZ, final int i, final int j, final int k, final int nextI, int nextJ, int nextK) {
            d_marchTesterXY.test(doMarchX, doMarchY, i, j, nextI, nextJ);
            d_marchTesterXZ.test(doMarchX, doMarchZ, i, k, nextI, nextK);
            d_marchTesterYZ.test(doMarchY, doMarchZ, j, k, nextJ, nextK);
        }

        public boolean marchX() {
            return d_marchTesterXY.march1 && d_marchTesterXZ.march1;
        }

        public boolean marchY() {
            return d_marchTesterXY.march2 && d_marchTesterYZ.march1;
        }

        public boolean marchZ() {
            return d_marchTesterXZ.march2 && d_marchTesterYZ.march2;
        }
    }

    /**
     * Span of cells along one ray: the two fixed indices, then the first and last cell of the
     * span.
     */
    private class FillRange {
        public int localx;
        public int localy;
        public int localZBegin;
        public int localZEnd;

        public FillRange(int localx, int localy, int zBegin, int zEnd) {
            this.localx = localx;
            this.localy = localy;
            localZBegin = zBegin;
            localZEnd = zEnd;
        }
    }

    /**
     * Cell index for querry. A miss is decoded as insertion point -(result+1), minus one; an exact
     * hit (within EPSILON) gives that division's index, or one less with a negative offset. With
     * divs {0,1,2,3}: 1.5 gives 1, 1.0 gives 1 (0 with a negative offset), -0.5 gives -1 and 3.5
     * gives 3.
     */
    private static int getUnclampedBoundIndex(final double[] divs, final double querry, double offset) {
        int boundIn = theUtil.binarySearch(divs, querry, d_comp);
        if (boundIn < 0) {
            boundIn = -(boundIn + 1);
            --boundIn;
        } else if (offset < 0) {
            --boundIn;
        }

        return boundIn;
    }

    /**
     * Clamps to the valid cells 0..length-2: with divs {0,1,2,3}, -1 becomes 0 and 3 becomes 2.
     */
    private static int getClampedBoundIndex(final double[] divs, final double querry) {
        int boundIn = getUnclampedBoundIndex(divs, querry, 1);

        if (boundIn < 0)
            boundIn = 0;
        else if (boundIn > divs.length - 2)
            boundIn = divs.length - 2;

        return boundIn;
    }

    /**
     * Collects the hits of a line from start along dir with the solid's surface in three tiers:
     * vertices, then edges, then face interiors. Faces handled by a higher tier are excluded from
     * lower tiers, so one crossing is not counted more than once. Hits whose faces do not all face
     * the same way along the ray are recorded twice, keeping the count even for touches.
     */
    private static List<RayFaceIntersection> getRaySolidIntersections(Point3d start, Vector3d dir, Solid3D solid) {
        Solid3D.Face[] faces = solid.getFaces();

        Set<Solid3D.Face> neitherVertexNorEdge = Sets.fromArrayIHS(faces);
        List<RayFaceIntersection> intersections = new ArrayList<>(faces.length);

        // vertex and then edge intersections
        Point3d intersection;
        RayFaceIntersection rayIntersect;

        Solid3D.Vertex[] verts = solid.getVerts();
        // A vertex hit is counted once when every non-parallel face at the vertex faces the same
        // way along the ray, and twice otherwise. All of its faces then leave the edge and face
        // tests.
        for (int i=0 ; i<verts.length ; i++) {
            Solid3D.Vertex vert = verts[i];
            if (Inter3D.linePointIntersect(start, dir, vert.getLocation(), 1e-9)) {
                rayIntersect = new RayFaceIntersection();
                rayIntersect.d_intersection = vert.getLocation();
                // A vertex hit takes the group of the first face in the vertex's face collection.
                rayIntersect.d_face = vert.getFaces().iterator().next();
                intersections.add(rayIntersect);

                if (!allFacesInSameAlignmentWithRay(dir, vert.getFaces()))
                    intersections.add(rayIntersect);

                for (Solid3D.Face face : vert.getFaces())
                    neitherVertexNorEdge.remove(face);
            }
        }

        // Faces with a vertex hit are excluded from the edge tests. Faces touched by an edge hit
        // are removed only from this copy, which feeds the face test, so later edges still see the
        // set left by the vertex pass.
        Set<Solid3D.Face> neitherEdgeNorFace = new LinkedIdentityHashSet<>(neitherVertexNorEdge);

        Solid3D.Edge[] edges = solid.getEdges();
        for (int i=0 ; i<edges.length ; i++) {
            Solid3D.Edge edge = edges[i];

            // Edges are skipped when either of their faces already had a vertex hit.
            if (!neitherVertexNorEdge.contains(edge.getFace1()) || !neitherVertexNorEdge.contains(edge.getFace2()))
                continue;

            intersection = Inter3D.lineLineSegIntersection(start, dir, edge.getP1().getLocation(), edge.getP2().getLocation(), edge.getDirection(), 1e-9);
            if (intersection != null) {
                rayIntersect = new RayFaceIntersection();
                rayIntersect.d_intersection = (Point3d) intersection.clone();
                rayIntersect.d_face = edge.getFace1();
                intersections.add(rayIntersect);

                if (!allFacesInSameAlignmentWithRay(dir, Arrays.asList(edge.getFace1(), edge.getFace2())))
                    intersections.add(rayIntersect);

                neitherEdgeNorFace.remove(edge.getFace1());
                neitherEdgeNorFace.remove(edge.getFace2());
            }
        }

        // Now, actually check faces
        intersection = new Point3d();
        // One point buffer is reused across face tests, so each hit is cloned before it is stored.
        for (Solid3D.Face face : neitherEdgeNorFace) {
            if (Inter3D.linePolyIntersection(intersection, start, dir, face.getPlaneEquation(), 1e-6, face.getPoints())) {
                rayIntersect = new RayFaceIntersection();
                rayIntersect.d_intersection = (Point3d) intersection.clone();
                rayIntersect.d_face = face;
                intersections.add(rayIntersect);
            }
        }

        return intersections;
    }

    /**
     * Returns false as soon as the ray points against one face normal and along another. Faces
     * whose normal is perpendicular to the ray (dot within EPSILON of 0) are ignored, so an empty
     * or all-perpendicular collection returns true.
     */
    private static boolean allFacesInSameAlignmentWithRay(Vector3d ray, Collection<Solid3D.Face> faces) {
        boolean onlyPositive = false, onlyNegative = false;

        double dotProduct;

        for (Solid3D.Face face : faces) {
            dotProduct = ray.dot(face.getNormal());
            if (doubleEq(dotProduct, 0.0, EPSILON))
                continue;

            if (dotProduct < 0.0) {
                if (onlyPositive)
                    return false;
                onlyNegative = true;
            } else {
                if (onlyNegative)
                    return false;
                onlyPositive = true;
            }
        }

        return true;
    }
}
