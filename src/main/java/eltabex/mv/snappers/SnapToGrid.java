/*
 * Snaps picks to a square grid whose spacing is held by GridSnapperDisp. pickPoints takes an axis
 * index from the ray direction, intersects the ray with the matching axis plane, and rounds the
 * hit to the nearest grid point for vertices or the nearest grid line for edges. pickCells works
 * only when the view's camera is an OrthoCamera. It finds the grid cell under the ray on the first
 * of the XY, XZ or YZ planes the ray meets and reports that cell as a face.
 */
package eltabex.mv.snappers;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.GridSnapperDisp;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;

public class SnapToGrid extends GridSnapperDisp implements 
    IGridSnapper, Modifiable
{
    private boolean d_modified = false;
    /**
     * Held from construction; its camera is checked on every pickCells call, so switching cameras
     * takes effect without rebuilding the snapper.
     */
    private View d_view;

    public boolean isModified() {
        return d_modified;
    }
    public void setModified(boolean modified) {
        d_modified = modified;
    }

    public SnapToGrid(View view, double spacing) {
        super(spacing);
        d_view = view;
    }

    @Override
    public AABox getBounds() {
        return new AABox(Double.NEGATIVE_INFINITY,
                         Double.NEGATIVE_INFINITY,
                         Double.NEGATIVE_INFINITY,
                         Double.POSITIVE_INFINITY,
                         Double.POSITIVE_INFINITY,
                         Double.POSITIVE_INFINITY);
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps dispProps) {
        return DisplayGeom.EMPTY;
    }

    @Override
    public void pickBox(IBoxCollector collector,
                        IIsectFilter isectFilter,
                        ConvexHull box) {
        // don't box select a grid, ever.
    }

    @Override
    // return edge or vertex depending on filter
    public void pickPoints(IIsectCollector collector,
                           IIsectFilter isectFilter,
                           Point3d rayOrig, Point3d rayEnd,
                           Vector3d rayDir,
                           ITest<AABox> trans2d) {
        if(!isectFilter.acceptPickObject(this)) return;
        boolean subEdge = isectFilter.acceptGeomType(this, GeomType.EDGE);
        boolean subVert = isectFilter.acceptGeomType(this, GeomType.VERTEX);
        if(!subEdge && !subVert) return; // only care about subcomponents

        // An index of 0, 1 or 2 chooses the X, Y or Z plane method in getClosestPoints; any other
        // value trips the assert there and adds nothing.
        int idx = Util3D.getClosestAxis(rayDir);

        // When both types pass the filter, two hits are added, each from its own intersection with
        // the same plane.
        if(subEdge) getClosestPoints(collector, GeomType.EDGE, idx, rayOrig, rayEnd, rayDir);
        if(subVert) getClosestPoints(collector, GeomType.VERTEX, idx, rayOrig, rayEnd, rayDir);
    }

    private void getClosestPoints(IIsectCollector collector,
                                  GeomType geomType, int idx,
                                  Point3d rayOrig, Point3d rayEnd, Vector3d rayDir) {
        switch(idx) {
            case 0: collector.addInfinite(this, getXPlaneSnapPoint(geomType, rayOrig, rayEnd, rayDir), geomType, null); break;
            case 1: collector.addInfinite(this, getYPlaneSnapPoint(geomType, rayOrig, rayEnd, rayDir), geomType, null); break;
            case 2: collector.addInfinite(this, getZPlaneSnapPoint(geomType, rayOrig, rayEnd, rayDir), geomType, null); break;
            default: assert(false); break;
        }    
    }

    /**
     * The intersection keeps its x coordinate while y and z are snapped; null is returned when the
     * intersection call returns false.
     */
    public Point3d getXPlaneSnapPoint(GeomType geomType, Point3d rayOrig, Point3d rayEnd, Vector3d rayDir) {
        Point3d boxRayHit = new Point3d();
        if(!Inter3D.lineXPlaneIntersection(
               boxRayHit,
               rayOrig, rayDir,
               0.0, 0.0)) return null;
        Point2d snapPt = getPlaneSnapPoint(geomType, boxRayHit.y, boxRayHit.z);
        if(snapPt == null) return null;
        return new Point3d(boxRayHit.x, snapPt.x, snapPt.y);
    }
    public Point3d getYPlaneSnapPoint(GeomType geomType, Point3d rayOrig, Point3d rayEnd, Vector3d rayDir) {
        Point3d boxRayHit = new Point3d();
        if(!Inter3D.lineYPlaneIntersection(
               boxRayHit,
               rayOrig, rayDir,
               0.0, 0.0)) return null;
        Point2d snapPt = getPlaneSnapPoint(geomType, boxRayHit.x, boxRayHit.z);
        if(snapPt == null) return null;
        return new Point3d(snapPt.x, boxRayHit.y, snapPt.y);
    }

    public Point3d getZPlaneSnapPoint(GeomType geomType, Point3d rayOrig, Point3d rayEnd, Vector3d rayDir) {
        Point3d boxRayHit = new Point3d();
        if(!Inter3D.lineZPlaneIntersection(
               boxRayHit,
               rayOrig, rayDir,
               0.0, 0.0)) return null;
        Point2d snapPt = getPlaneSnapPoint(geomType, boxRayHit.x, boxRayHit.y);
        if(snapPt == null) return null;
        return new Point3d(snapPt.x, snapPt.y, boxRayHit.z);
    }

    // vertices snap to the nearest grid point, edges to the nearest grid line
    private Point2d getPlaneSnapPoint(GeomType geomType, double x, double y) {
        // Example with spacing 0.5, x 1.3 and y 0.9: 2.6 and 1.8 round to 3 and 2, giving 1.5 and
        // 1.0, so a vertex snaps to (1.5, 1.0). Math.round rounds halves upward, so -1.25 with
        // spacing 0.5 gives -2, or -1.0.
        double cellSize = getSpacing();
        double closestX = Math.round(x/cellSize) * cellSize;
        double closestY = Math.round(y/cellSize) * cellSize;
        if(geomType == GeomType.VERTEX) {
            return new Point2d(closestX, closestY);
        }
        else {
            double dx = x-closestX;
            double dy = y-closestY;
            // For edges the nearer line wins. In the example dx is -0.2 and dy is -0.1, so dy is
            // smaller and the result (1.3, 1.0) lies on the line y = 1.0. On a tie, the line x =
            // closestX is chosen.
            if(dx*dx <= dy*dy) {
                return new Point2d(closestX, y);
            }
            else {
                return new Point2d(x, closestY);
            }
        }
    }

    @Override
    // pick the grid cell under the ray in an orthographic view
    public void pickCells(IIsectCollector collector,
                          Point3d rayOrig,
                          Vector3d rayDir, 
                          ITest<AABox> test) {
        Point3d boxRayHit = null;
        Pair<Plane3d,Byte> plane = null;

        // Perspective or any other camera leaves boxRayHit null, so the method returns without a
        // hit.
        if(d_view.getCamera() instanceof OrthoCamera) {
            for(Pair<Plane3d,Byte> testPlane : new Pair[]{
                    new Pair(new Plane3d(0.0, 0.0, 1.0, 0.0), (byte)2), // XY plane
                    new Pair(new Plane3d(0.0, 1.0, 0.0, 0.0), (byte)1), // XZ plane
                    new Pair(new Plane3d(1.0, 0.0, 0.0, 0.0), (byte)0), // YZ plane
                }) {
                // Planes are tried in XY, XZ, YZ order and the first non-null intersection wins.
                // The byte in each pair is the index of the plane's normal axis, later passed to
                // AARectangle.
                Point3d pt = Inter3D.linePlaneIntersection(rayOrig, rayDir, testPlane.v1, 1e-6);
                if(pt != null) {
                    plane = testPlane;
                    boxRayHit = pt;
                    break;
                }
            } // for each plane
        } // if camera is ortho
        if(boxRayHit == null) return;// no hit

        double cellSize = getSpacing();
        double invCellSize = 1.0/cellSize;

        double gx = boxRayHit.x * invCellSize;
        double gy = boxRayHit.y * invCellSize;
        double gz = boxRayHit.z * invCellSize;

        // floor and ceil bracket each scaled coordinate. Spacing 2 and hit (3, 5, 0) give x from 2
        // to 4, y from 4 to 6 and z from 0 to 0.
        double minx = Math.floor(gx) * cellSize;
        double miny = Math.floor(gy) * cellSize;
        double minz = Math.floor(gz) * cellSize;
        double maxx = Math.ceil(gx) * cellSize;
        double maxy = Math.ceil(gy) * cellSize;
        double maxz = Math.ceil(gz) * cellSize;

        // avoid a zero-size cell when the hit lies exactly on a grid line
        if(minx == maxx) maxx += 1.0;
        if(miny == maxy) maxy += 1.0;
        // In the example z is 0 on both sides, so max z becomes 1.0; on the XY plane that axis is
        // not used in the rectangle.
        if(minz == maxz) maxz += 1.0;

        AARectangle rect = null;
        // Only the two coordinates lying in the hit plane go into the rectangle, so the example's
        // XY hit gives the cell from (2, 4) to (4, 6).
        switch(plane.v2) {
            case 0: rect = new AARectangle((byte)0, 0.0, miny, minz, maxy, maxz, false);
                break;
            case 1: rect = new AARectangle((byte)1, 0.0, minx, minz, maxx, maxz, false);
                break;
            case 2: rect = new AARectangle((byte)2, 0.0, minx, miny, maxx, maxy, false);
                break;
        }
        if(rect == null) return;// no hit
        // Copied into a local that is never reassigned, because the lambdas below may capture only
        // effectively final locals and rect is assigned in the switch.
        AARectangle sel = rect;

        // rect now contains the picked cell.
        collector.addFace(this, boxRayHit, () -> sel, 
                          () -> sel.getNormal(true),
                          IPrimProps.DEF); // use default props
    }
}
