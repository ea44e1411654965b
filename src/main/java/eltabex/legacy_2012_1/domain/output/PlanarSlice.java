/*
 * Describes an output slice on an axis-aligned plane, stored as an axis index (X=0, Y=1, Z=2) and
 * a location along that axis. Constructors and setGeom accept either the editable SliceGeom or a
 * general PlanarSurface, which convert snaps to the nearest axis plane. SliceGeom is the shape
 * shown while editing. It holds one rectangle for each grid whose bounding box the plane crosses.
 * Transforming the shape or dragging its handle builds a new SliceGeom at the new location from
 * the same grids, and setGeom copies that result back into the slice.
 */
package eltabex.legacy_2012_1.domain.output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.geom.Geometry;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.APlaneHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.manip.IHandle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IDOF;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.PlanarSurface;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public class PlanarSlice extends Slice {
   static final long serialVersionUID = 1L;
   public static final int X = 0;
   public static final int Y = 1;
   public static final int Z = 2;
   /**
    * Holds one of the X, Y or Z constants.
    */
   private int d_plane;
   private UnitDouble d_location;

   public PlanarSlice(int plane, UnitDouble location, IQuantity ref, boolean isActive) {
      super(ref, isActive);
      this.d_plane = plane;
      this.d_location = location;
   }

   public PlanarSlice(PlanarSlice.SliceGeom geom, IQuantity ref, boolean isActive) {
      this(geom.plane, new UnitDouble(geom.loc, Geometry.LU), ref, isActive);
   }

   /**
    * Accepts an arbitrary plane and keeps only its snapped axis and signed location.
    */
   public PlanarSlice(PlanarSurface geom, IQuantity ref, boolean isActive) {
      super(ref, isActive);
      Pair info = convert(geom.plane);
      this.d_plane = ((Integer)info.v1).intValue();
      this.d_location = (UnitDouble)info.v2;
   }

   public int getPlane() {
      return this.d_plane;
   }

   public UnitDouble getLocation() {
      return this.d_location;
   }

   public boolean equals(Object obj) {
      if(obj == this) {
         return true;
      } else {
         if(obj instanceof PlanarSlice) {
            PlanarSlice slice = (PlanarSlice)obj;
            // Equality needs matching superclass state, the same axis and an equal location.
            return super.equals(slice) && this.d_plane == slice.d_plane && this.d_location.equals(slice.d_location);
         } else {
            return false;
         }
      }
   }

   /**
    * Reports a box unbounded on every axis rather than one derived from the plane or location.
    */
   public AABox getBounds() {
      return new AABox(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
   }

   /**
    * The axis comes from Util3D.getClosestAxis, and any result other than 0 or 1 falls to Z. The
    * location is taken as -w, negated again when the normal points against the axis. Example: x =
    * 3 stored as normal (1,0,0) with w = -3 gives 3. Stored as (-1,0,0) with w = 3, it also gives
    * 3. A tilted normal is treated as if it lay exactly on the chosen axis.
    */
   private static Pair<Integer, UnitDouble> convert(Plane3d plane) {
      Vector3d normal = plane.getNormal();
      int plane1;
      Vector3d axis;
      switch(Util3D.getClosestAxis(normal)) {
      case 0:
         axis = GeomConstants.VEC3D_XPOS;
         plane1 = 0;
         break;
      case 1:
         axis = GeomConstants.VEC3D_YPOS;
         plane1 = 1;
         break;
      default:
         axis = GeomConstants.VEC3D_ZPOS;
         plane1 = 2;
      }

      double dist = axis.dot(normal) < 0.0D?plane.w:-plane.w;
      return new Pair(Integer.valueOf(plane1), new UnitDouble(dist, Geometry.LU));
   }

   private static Plane3d convert(int plane, double l) {
      switch(plane) {
      case 0:
         return new Plane3d(1.0D, 0.0D, 0.0D, -l);
      case 1:
         return new Plane3d(0.0D, 1.0D, 0.0D, -l);
      default:
         return new Plane3d(0.0D, 0.0D, 1.0D, -l);
      }
   }

   public void setGeom(IGeom geom, boolean isPrefGeom) {
      // Geometry.finalize runs before the type checks. A result that is neither type is ignored
      // and fires no change event.
      IGeom finalGeom = Geometry.finalize(geom, isPrefGeom);
      if(finalGeom instanceof PlanarSlice.SliceGeom) {
         PlanarSlice.SliceGeom info = (PlanarSlice.SliceGeom)finalGeom;
         this.d_plane = info.plane;
         this.d_location = new UnitDouble(info.loc, Geometry.LU);
         this.changedEvt();
      } else if(finalGeom instanceof PlanarSurface) {
         Pair info1 = convert(((PlanarSurface)finalGeom).plane);
         this.d_plane = ((Integer)info1.v1).intValue();
         this.d_location = (UnitDouble)info1.v2;
         this.changedEvt();
      }

   }

   /**
    * plane and loc use the same axis encoding as PlanarSlice. grids is kept so every rebuilt
    * instance can recompute its rectangles.
    */
   public static class SliceGeom extends GeomGroup {
      public final Collection<? extends Grid> grids;
      public final int plane;
      public final double loc;

      public SliceGeom(int plane, double loc, Collection<? extends Grid> grids) {
         this(getQuads(plane, loc, grids), plane, loc, grids);
      }

      private SliceGeom(List<? extends IGeom> children, int plane, double loc, Collection<? extends Grid> grids) {
         super(children);
         this.plane = plane;
         this.loc = loc;
         this.grids = grids;
      }

      public Object fromLegacy(LegacyDictionary_2012_1 dict) {
         return super.fromLegacy(dict);
      }

      /**
       * Both bounds are inclusive, so a plane lying on a grid's face still yields that grid's
       * rectangle, spanning the other two axes of its box. Example: plane 0 at loc 2 with a box of
       * x 0..5, y 1..3 and z 0..4 gives a rectangle at x = 2 over y 1..3 and z 0..4. An axis value
       * outside 0..2 yields an empty list.
       */
      private static List<AARectangle> getQuads(int plane, double loc, Collection<? extends Grid> grids) {
         ArrayList quads = new ArrayList();
         Iterator gridIter = grids.iterator();

         while(true) {
            while(gridIter.hasNext()) {
               Grid grid = (Grid)gridIter.next();
               AABox b = grid.getGeom().getBoundingBox(new AABox());
               switch(plane) {
               case 0:
                  if(b.getMinX() <= loc && loc <= b.getMaxX()) {
                     quads.add(new AARectangle((byte)0, loc, b.getMinY(), b.getMinZ(), b.getMaxY(), b.getMaxZ()));
                  }
                  break;
               case 1:
                  if(b.getMinY() <= loc && loc <= b.getMaxY()) {
                     quads.add(new AARectangle((byte)1, loc, b.getMinX(), b.getMinZ(), b.getMaxX(), b.getMaxZ()));
                  }
                  break;
               case 2:
                  if(b.getMinZ() <= loc && loc <= b.getMaxZ()) {
                     quads.add(new AARectangle((byte)2, loc, b.getMinX(), b.getMinY(), b.getMaxX(), b.getMaxY()));
                  }
                  break;
               default:
                  break;
               }
            }

            return quads;
         }
      }

      public GeomGroup optimize(IPointOptimizer optimizer) {
         GeomGroup optGeom = super.optimize(optimizer);
         // When the optimizer changed the children, they are wrapped in a new SliceGeom so plane,
         // loc and grids survive. The quads are not recomputed.
         return (GeomGroup)(optGeom == this?this:new PlanarSlice.SliceGeom(optGeom.children, this.plane, this.loc, this.grids));
      }

      public IDOF getDOF() {
         return IDOF.ALIGNED;
      }

      /**
       * Builds the axis plane, transforms it and snaps the result to the nearest axis again,
       * rebuilding the rectangles from the same grids. Example: the plane x = 3 moved by +2 in x
       * becomes normal (1,0,0) with w = -5, giving SliceGeom(0, 5). If the closest-axis result is
       * not 0..2, the current geometry is returned unchanged.
       */
      public IGeom transform(Matrix4d xform, IGeom.XformOp op) {
         Object plane;
         switch(this.plane) {
         case 0:
            plane = new Plane3d(1.0D, 0.0D, 0.0D, -this.loc);
            break;
         case 1:
            plane = new Plane3d(0.0D, 1.0D, 0.0D, -this.loc);
            break;
         case 2:
            plane = new Plane3d(0.0D, 0.0D, 1.0D, -this.loc);
            break;
         default:
            assert false;

            plane = null;
         }

         plane = ((Plane3d)plane).transformBy(xform);
         // -w times the normal is the plane's point nearest the origin when the normal has unit
         // length, and its coordinate on the snapped axis becomes the new loc.
         Point3d pointOnPlane = new Point3d(-((Plane3d)plane).x * ((Plane3d)plane).w, -((Plane3d)plane).y * ((Plane3d)plane).w, -((Plane3d)plane).z * ((Plane3d)plane).w);
         switch(Util.getClosestAxis(((Plane3d)plane).getNormal())) {
         case 0:
            return new PlanarSlice.SliceGeom(0, pointOnPlane.x, this.grids);
         case 1:
            return new PlanarSlice.SliceGeom(1, pointOnPlane.y, this.grids);
         case 2:
            return new PlanarSlice.SliceGeom(2, pointOnPlane.z, this.grids);
         default:
            return this;
         }
      }

      public Collection<? extends IHandle> generateManipHandles() {
         // Each slice geometry offers a single handle that drags the plane along its axis.
         return Arrays.asList(new PlanarSlice.SliceGeom.Handle(this));
      }

      private static class Handle extends APlaneHandle<PlanarSlice.SliceGeom> {
         public Handle(PlanarSlice.SliceGeom geom) {
            super(geom);
         }

         public boolean equals(Object o) {
            // Equal only when the superclass agrees and the other object is also this handle type.
            return super.equals(o) && o instanceof PlanarSlice.SliceGeom.Handle;
         }

         public IGeom getGeom() {
            return this.getManipGeom();
         }

         /**
          * The normal is the positive direction of the slice's axis, so drags move the plane only
          * along that axis. An axis value outside 0..2 returns null.
          */
         protected Vector3d getPlaneNormal(PlanarSlice.SliceGeom viewGeom) {
            switch(viewGeom.plane) {
            case 0:
               return GeomConstants.VEC3D_XPOS;
            case 1:
               return GeomConstants.VEC3D_YPOS;
            case 2:
               return GeomConstants.VEC3D_ZPOS;
            default:
               return null;
            }
         }

         /**
          * Shifts loc by the drag amount and recomputes the rectangles. Example: loc 2.0 dragged
          * by 0.5 gives a new slice at 2.5 over the same grids.
          */
         protected PlanarSlice.SliceGeom modify(PlanarSlice.SliceGeom viewGeom, double dStdCoord) {
            return new PlanarSlice.SliceGeom(viewGeom.plane, viewGeom.loc + dStdCoord, viewGeom.grids);
         }
      }
   }
}
