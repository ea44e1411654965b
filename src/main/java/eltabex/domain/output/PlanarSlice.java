/*
 * Represents an output slice lying on a plane perpendicular to the X, Y or Z axis at a given
 * coordinate, with editable 3D geometry. Constructors and setGeom accept either an axis code plus
 * location or an arbitrary PlanarSurface, which convert snaps to the axis nearest its normal.
 * getSliceGeom builds a SliceGeom holding one rectangle for each grid the plane crosses.
 * Transforms and the drag handle both produce new SliceGeom objects, re-snapped to an axis and
 * re-cut against the same grids. setGeom reads the plane and location back and fires a change
 * event.
 */
package eltabex.domain.output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.quantity.IQuantity;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.APlaneHandle;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.PlanarSurface;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.Pair;

public class PlanarSlice extends Slice {
    
    static final long serialVersionUID = 1L;
    /**
     * Axis codes; SliceGeom reuses the same 0/1/2 values as the byte axis argument of AARectangle
     * and compares them against the closest-axis index of a normal.
     */
    public static final int X = 0, Y = 1, Z = 2;
    private int d_plane;
    /**
     * Plane coordinate along the d_plane axis, stored as a UnitDouble; callers read it in
     * Geometry.LU.
     */
    private UnitDouble d_location;
    
    public PlanarSlice(int plane, UnitDouble location, IQuantity msr, boolean incFlowVec) {
        super(msr, incFlowVec);
        d_plane = plane;
        d_location = location;
    }
    
    public PlanarSlice(SliceGeom geom, IQuantity msr, boolean incFlowVec) {
        this(geom.plane, new UnitDouble(geom.loc, Geometry.LU), msr, incFlowVec);
    }
    
    /**
     * The surface's plane is snapped to its closest axis, so a tilted surface becomes an
     * axis-aligned slice.
     */
    public PlanarSlice(PlanarSurface surf, IQuantity msr, boolean incFlowVec) {
        super(msr, incFlowVec);
        
        Pair<Integer, UnitDouble> plnLoc = convert(surf.plane);
        d_plane = plnLoc.v1;
        d_location = plnLoc.v2;
    }
    
    public int getPlane()            { return d_plane; }
    public UnitDouble getLocation() { return d_location; }
    
    @Override public boolean equals(Object o) {
        if(o == this) {
            return true;
        } else if (o instanceof PlanarSlice) {
            PlanarSlice slc = (PlanarSlice)o;
            // The super call also compares the quantity and the flow-vector flag; visibility is
            // not part of equality.
            return super.equals(slc) && d_plane == slc.d_plane && d_location.equals(slc.d_location);
        } else {
            return false;
        }
    }

    /**
     * The box is infinite on every side, so bounds-based culling or searching never excludes a
     * slice.
     */
    @Override public AABox getBounds() {
        return new AABox(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    }
    
    /**
     * Picks the axis closest to the plane normal, then reads the location from the plane's w term,
     * with its sign set by the direction of the normal.
     */
    private static Pair<Integer, UnitDouble> convert(Plane3d plane) {
        // note: output plane may not correspond to exactly to the input plane
        // (example: used for snapping to nearest axis).
        int plnAxis;
        Vector3d nrm = plane.getNormal();
        int udim = Util3D.getClosestAxis(nrm);
        Vector3d vaxis;
        switch(udim) {
            case 0:
                vaxis = GeomConstants.VEC3D_XPOS;
                plnAxis = X;
                break;
            case 1:
                vaxis = GeomConstants.VEC3D_YPOS;
                plnAxis = Y;
                break;
            default:
                vaxis = GeomConstants.VEC3D_ZPOS;
                plnAxis = Z;
                break;
        }
        double loc;
        // For a normal pointing along the positive axis, w is minus the location, e.g.
        // (1,0,0,-2.5) gives 2.5. For a reversed normal the sign flips, so (-1,0,0,2.5) also gives
        // 2.5.
        if(vaxis.dot(nrm) < 0) {
            loc = plane.w;
        } else {
            loc = -plane.w;
        }
        return new Pair<Integer, UnitDouble>(plnAxis, new UnitDouble(loc, Geometry.LU));
    }
    
    /**
     * Reverses the conversion above for an axis-aligned plane: the normal lies on the positive
     * axis and w = -loc, so location 2.5 on X gives (1,0,0,-2.5).
     */
    private static Plane3d convert(int plnAxis, double loc) {
        switch(plnAxis) {
            case X:
                return new Plane3d(1, 0, 0, -loc);
            case Y:
                return new Plane3d(0, 1, 0, -loc);
            default:
                return new Plane3d(0, 0, 1, -loc);
        }
    }

    @Override public IGeom getSliceGeom() {
        // Falls back to the application's mediator when the slice is not yet attached to a domain.
        // If neither is available, the grid list is empty and the geometry has no rectangles.
        PyroMod app = (PyroMod)getDomain();
        if(app == null) {
            app = EltaBex.getApp().getMediator();
        }
        Collection<Grid> grids = app != null ? app.getGridManager().flatten() : Collections.<Grid>emptyList();
        return new SliceGeom(d_plane, d_location.getValue(Geometry.LU), grids);
    }

    /**
     * Any other geometry type is ignored and no change event fires.
     */
    @Override public void setGeom(IGeom geom) {
        if(geom instanceof SliceGeom) {
            SliceGeom slcGeom = (SliceGeom)geom;
            d_plane = slcGeom.plane;
            d_location = new UnitDouble(slcGeom.loc, Geometry.LU);
            changedEvt();
        } else if(geom instanceof PlanarSurface) {
            PlanarSurface pln = ((PlanarSurface)geom);
            Pair<Integer, UnitDouble> plnLoc = convert(pln.plane);
            d_plane = plnLoc.v1;
            d_location = plnLoc.v2;
            changedEvt();
        }
    }
    
    @Override public String toString() {
        String planeTxt = "";
        switch(getPlane()) {
            case PlanarSlice.X:
                planeTxt = Intl.intl("X");
                break;
            case PlanarSlice.Y:
                planeTxt = Intl.intl("Y");
                break;
            case PlanarSlice.Z:
                planeTxt = Intl.intl("Z");
                break;
            default:
                break;
        }
        
        // Produces text like "X = <formatted location>: <quantity description>". An unknown axis
        // code leaves the axis label empty.
        String result = planeTxt + " = " + Global.format(getLocation());
        result += ": " + getQuantity().getDescription();
        return result;
    }
    
    /**
     * Value key for a slice made from the axis, location and quantity. loc and measurement must be
     * non-null because hashCode and equals dereference them.
     */
    public static class PlanarSliceHash {
        private final Integer d_plane;
        private final UnitDouble d_loc;
        private final IQuantity d_measurement;
        
        public PlanarSliceHash(int plane, UnitDouble loc, IQuantity measurement) {
            d_plane = plane;
            d_loc = loc;
            d_measurement = measurement;
        }
        
        @Override public int hashCode() {
            // Sums the three hashes. Keys with equal fields always hash alike, as equals requires.
            return d_plane.hashCode() + d_loc.hashCode() + d_measurement.hashCode();
        }
        
        @Override public boolean equals(Object o) {
            if(! (o instanceof PlanarSliceHash)) return false;
            PlanarSliceHash obj = (PlanarSliceHash)o;
            return  obj.d_plane.equals(d_plane) && obj.d_loc.equals(d_loc)
                    && obj.d_measurement.equals(d_measurement);
        }
    }
    
    /**
     * Geometry group of rectangles that also keeps the axis, location and grid collection, so
     * edits can rebuild the rectangles against the same grids.
     */
    public static class SliceGeom extends GeomGroup {
        public final int plane;
        public final double loc;
        public final Collection<? extends Grid> grids;
        
        public SliceGeom(int plane, double loc, Collection<? extends Grid> grids) {
            // The rectangles are computed once here from the grids' current bounds. Later grid
            // changes are only picked up when a new SliceGeom is built.
            this(getQuads(plane, loc, grids), plane, loc, grids);
        }
        
        private SliceGeom(List<? extends IGeom> quads, int plane, double loc, Collection<? extends Grid> grids) {
            super(quads);
            this.plane = plane;
            this.loc = loc;
            this.grids = grids;
        }
        
        private static List<AARectangle> getQuads(int plane, double loc, Collection<? extends Grid> grids) {
            List<AARectangle> result = new ArrayList<AARectangle>();
            
            for(Grid grid : grids) {
                AABox bnds = grid.getGeom().getBoundingBox(new AABox());
                switch(plane) {
                    default:
                        break;
                    case PlanarSlice.X:
                        // The containment test is inclusive at both ends: a grid spanning x 0..5
                        // yields a rectangle for loc 0 and for loc 5, but not for 5.01.
                        if(bnds.getMinX() <= loc && loc <= bnds.getMaxX()) {
                            // The rectangle spans the grid's extent in the two remaining axes, at
                            // the slice coordinate on this axis.
                            result.add(new AARectangle(
                                    (byte) 0, loc,
                                    bnds.getMinY(), bnds.getMinZ(),
                                    bnds.getMaxY(), bnds.getMaxZ(),
                                    false));
                        }
                        break;
                    case PlanarSlice.Y:
                        if(bnds.getMinY() <= loc && loc <= bnds.getMaxY()) {
                            result.add(new AARectangle(
                                    (byte) 1, loc,
                                    bnds.getMinX(), bnds.getMinZ(),
                                    bnds.getMaxX(), bnds.getMaxZ(),
                                    false));
                        }
                        break;
                    case PlanarSlice.Z:
                        if(bnds.getMinZ() <= loc && loc <= bnds.getMaxZ()) {
                            result.add(new AARectangle(
                                    (byte) 2, loc,
                                    bnds.getMinX(), bnds.getMinY(),
                                    bnds.getMaxX(), bnds.getMaxY(),
                                    false));
                        }
                        break;
                }
            }
            
            return result;
        }
        
        /**
         * When the base optimization produces a new group, its children are rewrapped so the
         * plane, location and grids survive. An unchanged result keeps the same instance.
         */
        @Override public GeomGroup optimize(IPointOptimizer optimizer) {
            @SuppressWarnings("unchecked") GeomGroup result = super.optimize(optimizer);
            if (result == this) {
                return this;
            } else {
                return new SliceGeom(result.children, plane, loc, grids);
            }
        }
        
        public IDOF getDOF() {
            return IDOF.ALIGNED;
        }
        
        /**
         * Rebuilds the slice plane, transforms it, and snaps the result back to an axis-aligned
         * slice through the new plane's foot point.
         */
        @Override public IGeom transform(TransformInfo trans, int off) {
            if(trans.isIdentity()) return this;
            
            Matrix4d mat = trans.getMatrix();
            
            Plane3d oldPlane;
            switch(plane) {
                case X: oldPlane = new Plane3d(1, 0, 0, -loc); break;
                case Y: oldPlane = new Plane3d(0, 1, 0, -loc); break;
                case Z: oldPlane = new Plane3d(0, 0, 1, -loc); break;
                default: oldPlane = null; assert false;
            }
            Plane3d newPlane = oldPlane.transformBy(mat);
            // -w·n lies on the plane when the normal has unit length. Moving an X slice at 2 by +3
            // gives plane (1,0,0,-5) and point (5,0,0).
            Point3d ptNewPlane = new Point3d(-newPlane.x*newPlane.w, -newPlane.y*newPlane.w, -newPlane.z*newPlane.w);
            
            // A rotation can change the axis: a Z slice rotated 90° about X ends up closest to Y
            // and takes the y coordinate of the foot point.
            switch(Util.getClosestAxis(newPlane.getNormal())) {
                case 0: return new SliceGeom(PlanarSlice.X, ptNewPlane.x, grids);
                case 1: return new SliceGeom(PlanarSlice.Y, ptNewPlane.y, grids);
                case 2: return new SliceGeom(PlanarSlice.Z, ptNewPlane.z, grids);
                default: return this;
            }
        }
        
        public Collection<? extends IHandle> generateManipHandles() {
            return Arrays.asList(new Handle(this));
        }
        
        /**
         * Drag handle that moves the slice along its own axis.
         */
        private static class Handle extends APlaneHandle<SliceGeom> {
            public Handle(SliceGeom slice) {
                super(slice);
            }
            @Override public boolean equals(Object o) {
                return super.equals(o) && o instanceof Handle;
            }
            public IGeomNode getGeom() {
                return GeomNodeUtil.newNode((IGeom)getManipGeom());
            }
            @Override protected Vector3d getPlaneNormal(SliceGeom obj) {
                switch(obj.plane) {
                    case PlanarSlice.X: return GeomConstants.VEC3D_XPOS;
                    case PlanarSlice.Y: return GeomConstants.VEC3D_YPOS;
                    case PlanarSlice.Z: return GeomConstants.VEC3D_ZPOS;
                    default: return null;
                }
            }
            /**
             * Shifts the location by the drag distance and recomputes the rectangles against the
             * stored grids.
             */
            @Override protected SliceGeom modify(SliceGeom obj, double delta) {
                return new SliceGeom(obj.plane, obj.loc + delta, obj.grids);
            }
        }
    }
}
