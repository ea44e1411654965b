/*
 * Offers a settable collection of 3D points as vertex snap targets. Each accepted ray pick reports
 * every point, whatever the ray, and leaves the choice among them to the collector. Bounds are
 * built lazily from the points and cached until the points are replaced; nothing is drawn.
 */
package eltabex.mv.snappers;

import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

public class PointSnapper implements ISnapper
{
    /**
     * Starts as an empty list so that getBounds and pickPoints work before setPoints is called.
     */
    private Collection<Point3d> d_points = Collections.EMPTY_LIST;
    private AABox d_bounds = null;

    public PointSnapper() {}
    public void setPoints(Collection<Point3d> points) {
        d_points = points;
        // Clears the cached box so the next getBounds rebuilds it from the new collection; points
        // changed inside the same collection afterwards are not seen by a box already built.
        d_bounds = null;
    }

    @Override
    public AABox getBounds() {
        if(d_bounds == null) {
            d_bounds = new AABox();
            for(Point3d pt : d_points) d_bounds.add(pt);
        }
        return d_bounds;
    }

    @Override
    public boolean isVisible() {
        return true;
    }
    
    @Override
    public void setVisible(boolean isVisible) {

    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps context) {
        return DisplayGeom.EMPTY;
    }

    @Override
    public void pickBox(IBoxCollector collector,
                        IIsectFilter isectFilter,
                        ConvexHull box) {
        // can't select points by rubber band box.
    }

    @Override
    public void pickPoints(IIsectCollector collector,
                           IIsectFilter isectFilter,
                           Point3d rayOrig, Point3d rayEnd,
                           Vector3d rayDir,
                           ITest<AABox> trans2d) {
        if(!isectFilter.acceptPickObject(this)) return;
        if(!isectFilter.acceptGeomType(this, GeomType.VERTEX)) return;

        // Every point is added regardless of the ray, so the cost grows with the size of the
        // collection.
        for(Point3d pt : d_points) collector.addNonFace(this, pt, GeomType.VERTEX);
    }


}
