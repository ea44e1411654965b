/*
 * A one-point geometry for a free location, so that it can be placed, picked, exploded and dragged
 * like a plain point. The position is read from the location in Geometry.LU units. Picking and
 * search create a temporary Point at that position and hand the call to it. Dragging through the
 * handle moves the position, keeps orientation and rotation, and produces a new geometry rather
 * than altering this one.
 */
package eltabex.domain.devices;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.geom.FreePointLoc;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Pair;

/**
 * Like {@link Point}, but for {@link FreePointLoc}.
 * 
 */
public class FreePointGeom implements IGeom, IManipulatable {

    public final FreePointLoc loc;

    public FreePointGeom(FreePointLoc loc) {
        this.loc = loc;
    }

    @Override
    public FreePointGeom optimize(IPointOptimizer optimizer) {
        // A single point cannot be simplified, so this instance comes back unchanged.
        return this;
    }

    @Override
    public IGeom transform(TransformInfo transform, int style) {
        // The identity transform keeps this object. Any other transform applies its matrix to the
        // location and wraps the result in a new geometry.
        if (transform.isIdentity())
            return this;

        FreePointLoc loc2 = loc.transform(transform.getMatrix());

        return new FreePointGeom(loc2);
    }

    @Override
    public AABox getBoundingBox(AABox box) {
        // Extends the box passed in and returns it, without allocating a new one.
        box.add(loc.d_location.getPoint3dValue(Geometry.LU));

        return box;
    }

    public boolean getBakeTransform() {
        return true;
    }

    public IDOF getDOF() {
        return IDOF.FREE;
    }

    public IDOF getRetainingDOF() {
        return IDOF.FREE;
    }

    @Override
    public boolean isAxisAlignedBlock(TransformInfo ti) {
        return false;
    }

    @Override
    public boolean isShell() {
        return true;
    }

    @Override
    public int getNumPrims(final int style) {
        // One primitive is counted only when bit 4 of style is set: style 4 or 6 gives 1, and
        // style 3 gives 0.
        return (style & 4) == 4 ? 1 : 0;
    }

    
    @Override
    public boolean canExplode() {
        return true;
    }
    
    @Override
    public Collection<IGeom> explode(Collection<IGeom> ret) {
        // Appends a single Point at the location to the given collection.
        ret.add(getPoint());
        
        return ret;
    }
    
    private Point getPoint() {
        // Recreated on every call from the stored location, which the delegating pick and search
        // methods rely on.
        return new Point(loc.d_location.getPoint3dValue(Geometry.LU));
    }


    public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object tag,
            Point3d origin, Point3d cameraEye, Vector3d direction, ITest<AABox> pt) {
        getPoint().pickPoints(collector, filter, tag, origin, cameraEye, direction, pt);
    }

    public void pickBox(Object tag, IIsectFilter filter, ConvexHull xform,
            IBoxCollector collector) throws CancelledException {
        getPoint().pickBox(tag, filter, xform, collector);
    }

    public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
        getPoint().find(test, result);
    }

    public void getAll(IResult<? super IPrimitive> result) {
        getPoint().getAll(result);
    }

    public Collection<? extends IHandle> generateManipHandles() {
        return Arrays.asList(new Handle(this));
    }

    private static class Handle implements IHandle {

        private FreePointGeom d_geom;

        public Handle(final FreePointGeom geom) { d_geom = geom; }

        @Override
        public boolean equals(final Object o) { return o == this || o instanceof Handle; }

        @Override
        public IGeomNode getGeom() {
            return GeomNodeUtil.newNode(new Point(d_geom.loc.d_location.getPoint3dValue(Geometry.LU)));
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getPickFilter() { return null; }

        @Override
        public ISnapConstraint getConstraint(final Point3d start) { return null; }

        @Override
        public void begin(final Point3d origin, final ISnapConstraint constraint) { }

        @Override
        public Object modify(final Point3d p) throws Exception {
            // Each drag step places a new location at p with the old orientation and rotation, and
            // keeps the new geometry so that end can return it.
            final FreePointLoc l = new FreePointLoc(new UnitPoint3D(p, Geometry.LU),
                    d_geom.loc.d_orientation, d_geom.loc.d_rotation);

            return d_geom = new FreePointGeom(l);
        }

        @Override
        public Object end() { return d_geom; }
    }
}
