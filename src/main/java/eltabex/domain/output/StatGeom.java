/*
 * Holds GridGeom, a geometry object standing for a grid's bounding box. Every box query builds a
 * fresh AABoxGeom from the grid's current bounds and delegates to it, so results follow the grid
 * as it changes. Transform and optimize return the same object, and the degree-of-freedom queries
 * report NONE, so the geometry itself never moves. Equality and hashing use only the grid.
 */
package eltabex.domain.output;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.Grid;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.CancelledException;

public class StatGeom {
    public static class GridGeom implements IGeom, Serializable {
        
        static final long serialVersionUID = 1L;
        public final Grid grid;
        
        public GridGeom(Grid grid) {
            this.grid = grid;
        }
        
        /**
         * Hashes on the grid alone, matching equals, which compares grids.
         */
        @Override public int hashCode() {
            return grid.hashCode();
        }
        
        @Override public boolean equals(Object o) {
            return o == this || o instanceof GridGeom && ((GridGeom)o).grid.equals(grid);
        }
        
        /**
         * Rebuilt on each call, so it never holds stale bounds; the cost is a new box object for
         * every query.
         */
        protected AABoxGeom toBox() {
            return new AABoxGeom(grid.getGeom().getBoundingBox(new AABox()));
        }
        
        @Override public boolean canExplode() {
            return true;
        }

        /**
         * Explodes into the single axis-aligned box of the grid's current bounds.
         */
        @Override public Collection<IGeom> explode(Collection<IGeom> result) {
            result.add(toBox());
            return result;
        }



        /**
         * Grows the passed box to hold the grid's current bounds and returns it.
         */
        @Override public AABox getBoundingBox(AABox bbox) {
            return grid.getGeom().getBoundingBox(bbox);
        }



        @Override public int getNumPrims(int subdiv) {
            // Reports six primitives when the lowest bit of subdiv is set, and none otherwise.
            return (subdiv&1) != 0 ? 6 : 0;
        }

        @Override public boolean isShell() {
            return false;
        }

        @Override public IGeom optimize(IPointOptimizer optimizer) {
            return this;
        }



        public IDOF getDOF() { return IDOF.NONE; }
        public IDOF getRetainingDOF() { return IDOF.NONE; }



        @Override
        public boolean isAxisAlignedBlock(TransformInfo trans) {
            // Always answers true, whatever transform is passed, because the geometry is the
            // grid's axis-aligned bounding box.
            return true;
        }



        /**
         * Ignores the transform and returns the same instance; the box is fixed to the grid.
         */
        @Override public IGeom transform(TransformInfo trans, int off) {
            return this;
        }



        public void pickPoints(
                IIsectCollector collector, IIsectFilter filter, Object surf,
                Point3d p1, Point3d p2, Vector3d dir, ITest<AABox> bnds) {
            // Picking, box selection and searches all run against the current box from toBox.
            toBox().pickPoints(collector, filter, surf, p1, p2, dir, bnds);
        }

        public void pickBox(
                Object surf, IIsectFilter filter, ConvexHull hull,
                IBoxCollector collector)
                throws CancelledException {
            toBox().pickBox(surf, filter, hull, collector);
        }



        public void find(
                ITest<AABox> test,
                IResult<? super IPrimitive> result) {
            toBox().find(test, result);
        }



        public void getAll(IResult<? super IPrimitive> result) {
            toBox().getAll(result);
        }
    }
}
