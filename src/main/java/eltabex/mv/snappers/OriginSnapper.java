/*
 * Lets picking snap to a coordinate origin and its three axis lines. The origin point and the axis
 * directions are mapped through the transform held by OriginDisp. A pick ray then yields edge hits
 * on the axes and a vertex hit at the origin, as far as the filter allows. Nothing is drawn, and
 * box selection is ignored.
 */
package eltabex.mv.snappers;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.nativebuffered.OriginDisp;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

public class OriginSnapper extends OriginDisp implements ISnapper
{
    public OriginSnapper() {

    }
    /**
     * Passes the transform to OriginDisp; pickPoints reads it back through getTransform on every
     * pick, so the snapped origin and axes follow it.
     */
    public OriginSnapper(Matrix4d xform) {
        super(xform);
    }

    @Override
    public AABox getBounds() {
        // Infinite on every side, since the axis lines it snaps to run without end.
        return new AABox(Double.NEGATIVE_INFINITY,
                         Double.NEGATIVE_INFINITY,
                         Double.NEGATIVE_INFINITY,
                         Double.POSITIVE_INFINITY,
                         Double.POSITIVE_INFINITY,
                         Double.POSITIVE_INFINITY);
    }

    @Override
    public void pickBox(IBoxCollector collector,
                        IIsectFilter isectFilter,
                        ConvexHull box) {
        // don't box select an origin, ever.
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

        // The origin and the three unit axis directions are transformed on each call rather than
        // cached, so a changed transform takes effect at the next pick.
        Point3d orig = Util3D.xform(getTransform(), GeomConstants.PNT3D_ORIGIN);
        Vector3d[] axes = new Vector3d[]{
            Util3D.xform(getTransform(), GeomConstants.VEC3D_XPOS),
            Util3D.xform(getTransform(), GeomConstants.VEC3D_YPOS),
            Util3D.xform(getTransform(), GeomConstants.VEC3D_ZPOS)
        };
        if(subEdge) {
            for(Vector3d axisDir : axes) {
                Point3d pt = new Point3d();
                // Each axis is tested as a line through orig. Only when lineLineProximity returns
                // true is the point it wrote into pt reported, so up to three edge hits are added
                // per pick.
                if(Inter3D.lineLineProximity(pt, null, orig, axisDir, rayOrig, rayDir)) {
                    collector.addInfinite(this, pt, GeomType.EDGE, null);
                }
            }
        }
        if(subVert) {
            // The vertex hit carries a Point built from orig as its geometry object, unlike the
            // edge hits, which pass null.
            collector.addInfinite(this, orig, GeomType.VERTEX, new Point(orig));
        }
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps dispProps) {
        return DisplayGeom.EMPTY;
    }
}
