/*
 * Builds one non-manifold model from a list of axis-aligned grid boxes and then sorts its faces
 * and edges back out per grid. Each box becomes six faces, and each face carries a group id that
 * packs the grid index and the side index. mergeBoxes adds the boxes one at a time. After each
 * merge it deletes faces that fall inside the other solid, and shared coplanar walls that separate
 * the earlier boxes from the new one. Faces of the geometry sources are then stamped into the
 * model under VENT_GROUPID and removed again. getGridBoundary reads the group ids to build each
 * grid's BoundaryInfo, and mergeGrids chains these steps.
 */
package eltabex.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;

/**
  * Utility methods for merging grids (hex meshes).
  */
public class GridMergeUtil
{
    /**
     * Side indices 0 to 5, the range that encodeModelId accepts for faceIndex.
     */
    public static final int GRIDFACE_MINX = 0;
    public static final int GRIDFACE_MAXX = 1;
    public static final int GRIDFACE_MINY = 2;
    public static final int GRIDFACE_MAXY = 3;
    public static final int GRIDFACE_MINZ = 4;
    public static final int GRIDFACE_MAXZ = 5;

    /**
     * Group id for faces and edges added from geometry sources. Decoded by extractGridFaceId it
     * would read as grid 0x1fffffff, side 3, so code that decodes edge groups skips this value
     * explicitly.
     */
    private static final int VENT_GROUPID = Integer.MAX_VALUE;


    /**
     * Per-grid result: the merged-model faces that carry one of this grid's group ids, and the
     * edges that outline the grid's surface regions.
     */
    public static class BoundaryInfo
    {
        public final List<Face> faces;
        public final List<Edge> boundaryEdges;

        public BoundaryInfo(List<Face> faces, List<Edge> boundaryEdges)
        {
            this.faces = faces;
            this.boundaryEdges = boundaryEdges;
        }
    }



    /**
     * Merged model of all grids plus the boundary info for each source grid.
     */
    public static class MergeResult
    {
        public final Model model;
        public final Map<Grid, BoundaryInfo> faces;

        public MergeResult(Model model, Map<Grid, BoundaryInfo> faces)
        {
            this.model = model;
            this.faces = faces;
        }
    }


    /**
      * Merges a collection of grids.<P>
      * @param geomSources List of other geometry (omesh bricks, g3d solids, etc) used to determine where to
      *        insert vents.
     **/
    public static MergeResult mergeGrids( Collection<? extends Grid> srcGrids,
        Collection<? extends IPyroGeomSrc> geomSources )
    {

        // Copied to a list so that index i names the same grid here, in the box list, in the
        // encoded group ids and in getGridBoundary's lookup.
        List<Grid> grids = new ArrayList<Grid>(srcGrids);

        List<AABox> gridBoxes = new ArrayList<AABox>(srcGrids.size());
        for (int i = 0; i < srcGrids.size(); ++i) {
            Grid grid = grids.get(i);
            gridBoxes.add(new AABox(
                grid.getMinPoint().getPoint3dValue(Geometry.LU),
                grid.getMaxPoint().getPoint3dValue(Geometry.LU)
                ));
        }
        // Boxes are built from the grid corners converted with Geometry.LU, so the merged model is
        // in those units.
        Model geom = mergeBoxes( gridBoxes, geomSources );
        return new MergeResult( geom, getGridBoundary( grids, geom) );
    }


    /**
      * @param geomSources List of other geometry (omesh bricks, g3d solids, etc) used to determine where to
      *        insert vents.
     **/
    public static Model mergeBoxes( List<AABox> gridBoxes, Collection<? extends IPyroGeomSrc> geomSources )
    {
        // Stays null only when gridBoxes is empty; that case returns a fresh empty Model.
        Model merged = null;
        List<Face> delete = new ArrayList<Face>();
        for (int i = 0; i < gridBoxes.size(); ++i) {
            AABox gridBox = gridBoxes.get(i);
            Model grid = modelFromGrid( gridBox, i );
            if (i == 0) {
                merged = grid;
            } else {
                // Snapshot of the union of boxes 0..i-1 taken before merging, so isMergeDeleteFace
                // can test points against the previous geometry without the new box.
                Model origGeom = (Model) merged.clone();
                merged.merge( grid );

                // Faces are collected first and deleted after the scan, so the face collection is
                // not changed while it is being iterated.
                delete.clear();
                for (Face face : merged.getFaces()) {
                    // If the face is entirely included inside the other face, then delete it.
                    if (isMergeDeleteFace( origGeom, grid, i, merged, face ))
                        delete.add(face);
                }

                for (Face face : delete)
                    merged.deleteFace( face, true, true );
            }
        }

        // Vents are cut once, after all boxes are merged, so that stamped faces can split the
        // faces of every grid.
        if (merged != null)
            deleteVents( merged, geomSources );
        if (merged == null)
            merged = new Model();

        return merged;
    }



    /**
     * Imprints every face of every geometry source into the merged model under VENT_GROUPID. It
     * then deletes every face that ends up in that group, which opens holes in the grid surfaces
     * where the geometry touches them.
     */
    private static void deleteVents( final Model merged, Collection<? extends IPyroGeomSrc> geomSources )
    {
        // Add all the vent surfaces as polygon faces to the merged model.
        for ( IPyroGeomSrc geomSource : geomSources ) {
            for ( Object geomFace : thunderheadeng.geometry.objs.GeomUtil.explode(
                geomSource.getGeom().flatten().getLocalGeom(), IFace.class) ) {
                IFace face = (IFace) geomFace;

                // Each source face is converted to polygons, and each polygon is added with its
                // own plane and all of its vertices.
                for ( IPolygon polygon : GeomUtil.toPolys(face, 0.1, true) ) {
                    Point3d[] points = PolyUtil.getAllVerts(polygon, false);
                    merged.addPolygonFace( VENT_GROUPID, polygon.getPlane(true), points );
                }
            }
        }

        // Delete all these new vent faces.
        List<Face> deleteFaces = new ArrayList<Face>(geomSources.size());
        // Selection is by group membership, so any face carrying VENT_GROUPID is removed, not only
        // the faces just added.
        for ( Face face : merged.getFaces() ) {
            if (face.partOfGroup(VENT_GROUPID))
                deleteFaces.add(face);
        }
        for ( Face face : deleteFaces )
            merged.deleteFace( face, false, false );


        // Delete any loose edges we might have created.
        for ( Face face : deleteFaces ) {
            for ( FaceLoop loop : face.edgeLoops ) {
                for ( EdgeUse eu : loop.edges ) {
                    if (eu.edge.faces.isEmpty() && (!eu.edge.partOfGroup(VENT_GROUPID) || eu.edge.groups.length == 1))
                        merged.deleteEdge( eu.edge, true );
                }
            }
        }
    }


    /**
     * Packs the side index into bits 29 to 31 and the grid index into the low 29 bits. For
     * example, grid 3, side 5 gives (5 << 29) | 3, a negative int that decodes back to {3, 5}.
     */
    public static int encodeModelId( int gridIndex, int faceIndex )
    {
        assert  faceIndex < 6 && faceIndex >= 0;
        assert  gridIndex < (int) Math.pow(2, 29) && gridIndex >= 0;
        return (faceIndex << 29) | gridIndex;
    }


    /**
     * Returns {gridIndex, sideIndex}. The unsigned shift keeps the side index positive even when
     * bit 31 is set.
     */
    public static int[] extractGridFaceId( int groupId )
    {
        return new int[] {groupId & 0x1fffffff, groupId >>> 29};
    }
    

    /**
     * Face i of gridBox.getFaces() gets group id encodeModelId(gridId, i). The identity faceIndex
     * array fixes the order in which sides map to ids.
     */
    private static Model modelFromGrid( AABox gridBox, int gridId )
    {
        Model m = new Model();

        int[] faceIndex = new int[] {0, 1, 2, 3, 4, 5};
        Point3d[][] gridPoints = gridBox.getFaces();
        assert gridPoints.length == faceIndex.length;
        
        for (int i = 0; i < 6; ++i) {
            Point3d[] gridFace = gridPoints[i];
            Plane3d plane = new Plane3d(true, gridFace);

            m.addPolygonFace( encodeModelId(gridId, faceIndex[i]), plane, gridFace );
        }

        return m;
    }


    /**
     * Decides whether a face of the just-merged model should go. A face from the earlier boxes
     * goes when it lies inside the new box. A face that carries only the new grid's group goes
     * when it lies inside the earlier union. A coplanar face shared by the new grid and something
     * else goes only when it separates the earlier union on one side from the new box on the
     * other.
     */
    private static boolean isMergeDeleteFace( Model origGeom, Model grid, int gridId, Model merged, Face face )
    {
        boolean isGridFace = false;
        // Only the grid index part of each group id is compared; the side index is ignored.
        for (int id : face.groups) {
            if (extractGridFaceId(id)[0] == gridId) {
                isGridFace = true;
                break;
            }
        }

        // forceDelete = this is already an existing grid face. It can only be removed if
        // it is part of another grid.
        boolean forceDelete = isGridFace && face.groups.length <= 1;

        // The !forceDelete test in the first clause always holds whenever !isGridFace holds.
        if ((!forceDelete && !isGridFace && NmtUtil.faceInSolid(grid, merged, face)) || 
            (isGridFace && forceDelete && NmtUtil.faceInSolid(origGeom, merged, face)))
        {
            return true;
        } 

        // Since we're merging grids, we need to make sure to *not* delete faces that
        // will create a void between the two grids.

        // Faces that are orphaned from other grids can also cause a void between this
        // face and the target grid, but they would be caught up in the above block.

        if (isGridFace && !forceDelete) {
            // The two test points are offset from a point inside the face along +normal and
            // -normal, so they sample the space on each side of the shared wall.
            Point3d insPt = merged.findPointInFace( face );
            if (insPt == null)
                ;  // Shouldn't happen, but just leave face to be safe.
            else {
                Vector3d norm = face.plane.getNormal();
                Point3d in_pt1 = findTestPoint( merged, face, insPt, norm );
                if (in_pt1 == null)
                    ; // ??? not sure when this would happen; leave face to be safe.
                else {
                    norm.negate();
                    Point3d in_pt2 = findTestPoint( merged, face, insPt, norm );
                    if (in_pt2 == null)
                        ;
                    else {
                        if ((origGeom.contains(in_pt1) && grid.contains(in_pt2)) ||
                            (origGeom.contains(in_pt2) && grid.contains(in_pt1)))
                        {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }



    /**
     * Casts a ray from insPoint along norm, with length twice the bounding-box diagonal, so it
     * leaves the model. It returns the point halfway to the nearest hit on any other face, which
     * lies strictly inside the region on that side.
     */
    private static Point3d findTestPoint( Model origModel, Face face, Point3d insPoint, Vector3d norm )
    {
        // Shoot ray out from inside point; see if any other faces are hit.
        AABox bbox = origModel.getBoundingBox();
        Point3d outPt = Util3D.add( insPoint, Util3D.scale(norm,
            2*bbox.getMin().distance(bbox.getMax()) ));

        LineSeg3D ray = new LineSeg3D( insPoint, outPt );

        // Assume no hits by default.
        double dist = Double.MAX_VALUE;
        for (Face face2 : origModel.getFaces()) {
            if (face2 == face)
                continue;
            // The v1 of the first intersection pair is compared as the position along the ray, and
            // the smallest value over all other faces wins.
            Pair[] isects = origModel.isect( ray, face2, NmtUtil.acceptPointsOnFace(), 1e-6 );
            if (isects.length > 0 && (Double)isects[0].v1 < dist)
                dist = (Double)isects[0].v1;
        }

        // Halving the nearest hit keeps the test point clear of both this face and the hit face;
        // with no hit, dist is still Double.MAX_VALUE.
        return ray.get(dist * 0.5);
    }


    /**
     * A face is listed once even when several of its groups belong to gridId, because of the
     * break.
     */
    public static List<Face> getGridFaces( Model merged, int gridId )
    {
        List<Face> faces = new ArrayList<Face>();
        for (Face face : merged.getFaces()) {
            for (int faceGridId : face.groups) {
                if (GridMergeUtil.extractGridFaceId(faceGridId)[0] == gridId) {
                    faces.add(face);
                    break;
                }
            }
        }
        return faces;
    }


    /**
     * Grid indexes in the group ids must be valid positions in grids; the assert checks this for
     * faces.
     */
    public static Map<Grid, BoundaryInfo> getGridBoundary( List<Grid> grids, Model merged )
    {
        List<BoundaryInfo> data = new ArrayList<BoundaryInfo>();
        for (int gridId = 0; gridId < grids.size(); ++gridId)
            data.add(new BoundaryInfo(new ArrayList<Face>(0), new ArrayList<Edge>(0)));

        // A face is added once per group it carries, so a face shared by two grids appears in both
        // grids' lists.
        for (Face face : merged.getFaces()) {
            for (int groupId : face.groups) {
                int gridId = GridMergeUtil.extractGridFaceId(groupId)[0];
                assert gridId >= 0 && gridId < grids.size();
                data.get(gridId).faces.add( face );
            }
        }

        for (Edge edge : merged.getEdges()) {
            boolean include = true;

            // If edge is an interior edge, don't include.
            if (!edge.partOfGroup(VENT_GROUPID) && edge.faces.size() == 2) {
                Plane3d plane1 = edge.faces.get(0).plane;
                Plane3d plane2 = edge.faces.get(1).plane;
                if (plane1.epsilonEquals(plane2, 1e-6) ||
                    new Plane3d(plane1).negate().epsilonEquals(plane2, 1e-6))
                {
                    include = false;
                }
            }

            if (include) {
                // An included edge is credited to each grid named by its own non-vent groups and
                // to each grid of each adjacent face, so it can appear more than once in one list.
                for ( int groupId : edge.groups ) {
                    if (groupId == VENT_GROUPID)
                        continue;
                    int gridId = GridMergeUtil.extractGridFaceId(groupId)[0];
                    data.get(gridId).boundaryEdges.add( edge );
                }

                for (Face face : edge.faces) {
                    for (int groupId : face.groups) {
                        int gridId = GridMergeUtil.extractGridFaceId(groupId)[0];
                        data.get(gridId).boundaryEdges.add( edge );
                    }
                }
            }
        }


        // Keyed by the Grid objects in list order, pairing each grid with the BoundaryInfo at its
        // index.
        Map<Grid, GridMergeUtil.BoundaryInfo> map = new LinkedIdentityHashMap<Grid, GridMergeUtil.BoundaryInfo>(grids.size());
        for (int gridId = 0; gridId < grids.size(); ++gridId)
            map.put( grids.get(gridId), data.get(gridId) );

        return map;
    }


} // end of GridMergeUtil class
