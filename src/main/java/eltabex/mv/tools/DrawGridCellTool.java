/*
 * Stamps axis-aligned boxes into the model, one per grid cell, while the left button is held. The
 * nested Func handlers drive it: moving recomputes a preview box in slot TEMP_BLOCK_ID, pressing
 * and dragging call addBlock, which publishes each new box in its own slot numbered from 0, and
 * releasing commits them with fireFinish, clears those slots and the stroke state, and finishes.
 * getBlockCoordsGeom has two modes: with an orthographic camera it picks an existing cell or
 * intersects a plane through the origin; otherwise it uses the reference snap and the snapper's
 * cells, extruding by HEIGHT toward or away from the camera. d_coordsUsed rejects a second box at
 * the same minimum corner within one stroke.
 */
package eltabex.mv.tools;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.geom.Geometry;
import eltabex.gui.MenuBuilder;
import eltabex.mv.ModelView;
import eltabex.mv.snappers.IGridSnapper;
import eltabex.util.Rectifier;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSegRTreeTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.RayPointProx;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;

/**
 * Tool for filling space with AABoxGeoms on a grid.
 */
public class DrawGridCellTool extends ADrawTool {
    /**
     * Negative slot id for the hover preview, so it never collides with placed blocks, which
     * addBlock numbers 0, 1, 2 and so on.
     */
    private static final int TEMP_BLOCK_ID = -1;

    private final EltaBex d_pySim = (EltaBex) Application.getApp();
    private final PyroMod d_pyMod = d_pySim.getMediator();
    /**
     * Current preview box. updateBlock replaces it with a new object rather than changing it, so
     * boxes already stored in d_blocksToAdd keep their bounds.
     */
    private AABoxGeom d_block;
    /**
     * Cell the preview was derived from, or null when it came from a plane hit or a generated
     * rectangle; addBlock keys on its minimum corner when present.
     */
    private IPolygon d_gridCell;

    // Precalculated coords for blocks added so far, for quick & dirty collision detection.
    private final Set<Point3d> d_coordsUsed = new HashSet<>();

    /**
     * Blocks placed in the current stroke; a block's list index equals the slot id it was
     * published under, which lets release remove slots 0 to size-1.
     */
    private final List<AABoxGeom> d_blocksToAdd;
    /**
     * Tracks whether the preview slot is shown, so showBlock and hideBlock fire only on a real
     * change.
     */
    private boolean d_blockVis;
    private Orient d_orient = Orient.TOWARD_CAMERA;

    public DrawGridCellTool(ModelView mv, DrawProps props) {
        super(mv, props, new Func(), DrawProps.GeomSpace.S3D);
        d_blocksToAdd = new ArrayList<>();
        d_blockVis = false;

        addToggleListener(new IToggleListener() {

            @Override
            public void toolToggled(IPyroTool sender) {
                // Flip extrusion.
                setOrient(d_orient.next());
            }
        });
    }

    protected Pair<SnapMode, IIsectFilter> getSnapInfo() {
        // An orthographic view skips snapping because getBlockCoordsGeom picks cells itself; a
        // perspective view snaps to faces only.
        if(getView().getCamera() instanceof OrthoCamera) {
            return new Pair<>(SnapMode.NONE, null);
        }

        return new Pair<>(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(GeomType.FACE));
    }

    @Override
    public Point3d getAngledSnapBasis() {
        return null; // Never use with this tool.
    }

    @Override
    public Class getGeomType() {
        return AABoxGeom.class;
    }

    @Override
    protected void initValueEditor(ValueEditor val) {
        // No value editor.
    }

    @Override
    protected void addContextMenuActions(MenuBuilder mb) {
        mb.addMutuallyExclusive(new FlipExtrusion(Orient.AWAYFROM_CAMERA), new FlipExtrusion(Orient.TOWARD_CAMERA));

        super.addContextMenuActions(mb);
    }

    private void showBlock() {
        if(!d_blockVis) {
            fireUpdate(TEMP_BLOCK_ID, GeomNodeUtil.newNode(d_block), null);
            d_blockVis = true;
        }
    }

    private void hideBlock() {
        if(d_blockVis) {
            fireRemove(TEMP_BLOCK_ID);
            d_blockVis = false;
        }
    }

    private void updateBlock() {
        // Show box that will be placed.
        Pair<AABox, IPolygon> p = getBlockCoordsGeom();

        // A null result, such as a ray parallel to the plane, leaves the previous preview as it
        // was.
        if(p != null) {
            AABox box = p.v1;
            // TODO would a node get reused and modified in-place?
            d_block = new AABoxGeom(box.getMin(), box.getMax(), 0);

            d_gridCell = p.v2;

            // Publishing to the same slot id updates the displayed preview instead of adding
            // another one.
            fireUpdate(TEMP_BLOCK_ID, GeomNodeUtil.newNode(d_block), null);
        }
    }

    @Override
    public void activate() {
        // A zero-size box at the origin gives showBlock an object to publish before the first
        // mouse move.
        d_block = new AABoxGeom(new Point3d(0.0, 0.0, 0.0), new Point3d(0.0, 0.0, 0.0), 0);
        d_gridCell = null;
        super.activate();
    }

    /**
     *
     * @return the bounds of the block to place and the grid cell it was picked from, or null
     */
    private Pair<AABox, IPolygon> getBlockCoordsGeom() {
        final Unit unit = Geometry.LU;
        final DrawProps props = getProps();
        final double offset = props.get(DrawProps.LOCATION).getValue(unit);
        final double height = props.get(DrawProps.HEIGHT).getValue(unit);
        // Half the THICKNESS, so a generated cell has edge length THICKNESS: thickness 1 gives a
        // cell from snap-0.5 to snap+0.5 on each in-plane axis.
        final double halfThick = props.get(DrawProps.THICKNESS).getValue(unit) * 0.5;

        final CursorTool.Ray ray = getPickRay();

        if(getView().getCamera() instanceof OrthoCamera) {
            // Ortho camera is an edge case where we don't snap, instead interacting with existing geometry.
            AABox box;
            Vector3d normal;
            IPolygon gridCell = null;

            // Try hitting an existing block.
            IsectInfo isect = pickGridCell(ray.begin, ray.dir);
            if(isect != null) {
                assert(isect.getPrim != null);
                IPrimitive prim = isect.getPrim.get();
                assert(prim instanceof IPolygon);
                IPolygon poly = (IPolygon) prim;

                // The hit cell's bounds and normal seed the box; its depth is overwritten below.
                box = poly.getBoundingBox(new AABox());
                normal = poly.getNormal(true);
                gridCell = poly;
            } else {
                // Intersect the pick ray with the plane through the origin perpendicular to the view vector.
                normal = new Vector3d(getView().getCamera().getViewVector());
                normal.normalize();
                // With a zero offset the plane passes through the origin, facing along the view
                // vector.
                Plane3d plane = new Plane3d(normal.x, normal.y, normal.z, 0.0);
                // Null within the 1e-6 tolerance, such as for a ray parallel to the plane, means
                // no box.
                Point3d isectPt = Inter3D.linePlaneIntersection(ray.begin, ray.dir, plane, 1e-6);
                if(isectPt == null)
                    return null;

                // A cube of side THICKNESS centred on the hit point.
                box = new AABox(isectPt.x - halfThick, isectPt.y - halfThick, isectPt.z - halfThick, isectPt.x + halfThick,
                    isectPt.y + halfThick, isectPt.z + halfThick);
            }

            final Point3d min = box.getMin(), max = box.getMax();

            // Adjust Point by offset & height.
            {
                // On the axis closest to the normal, min is set to LOCATION and max to LOCATION +
                // HEIGHT; normal (0,0,1), LOCATION 2 and HEIGHT 3 give z from 2 to 5 wherever the
                // click lands.
                int axis = Util.getClosestAxis(normal);
                convertPointFromDepth(min, offset, axis);
                convertPointFromDepth(max, offset + height, axis);
            }

            Rectifier.rectify(min, max);
            return new Pair<>(new AABox(min, max), gridCell);
        } else {
            // Try to use the designated reference snap.
            IsectInfo isect = null;
            {
                // Only the first snap intersection is used.
                Collection<IsectInfo> snapIsects = getP1().snaps;
                if(!snapIsects.isEmpty()) {
                    isect = snapIsects.iterator().next();
                }
            }

            final Point3d snapPt = getP1().referenceSnap;
            // Without a snapped polygon the cell is sought straight along the Z axis.
            Vector3d normalHint = new Vector3d(0.0, 0.0, -1.0); // TODO can do without referenceSnap?

            if(isect != null && isect.getPrim != null) {
                IPrimitive prim = isect.getPrim.get();
                if(prim instanceof IPolygon) {
                    // Surface normal is used as part of picking from existing grid cell.
                    switch(Util3D.getClosestAxis(((IPolygon) prim).getNormal(true))) {
                        case 0:
                            normalHint = new Vector3d(1.0, 0.0, 0.0);
                            break;

                        case 1:
                            normalHint = new Vector3d(0.0, 1.0, 0.0);
                            break;

                        default:
                        case 2:
                            normalHint = new Vector3d(0.0, 0.0, 1.0);
                            break;
                    }
                }
            }

            // See if we can glom it onto an existing block
            IPolygon gridCell = null;
            IPolygon cellPoly;
            // The hint is used as the ray direction from the snap point into the snapper's cells.
            isect = pickGridCell(snapPt, normalHint);
            if(isect != null && isect.getPrim != null) {
                IPrimitive prim = isect.getPrim.get();
                assert(prim instanceof IPolygon);
                IPolygon hitPoly = (IPolygon) prim;

                gridCell = hitPoly;

                // Move the hit cell so that it sits at the snapped point.
                final Point3d poleSnapped = isect.isectPoint;
                // The hit cell is shifted from the hit point to the snap point, so the preview
                // follows the cursor while keeping the cell's shape.
                Vector3d translate = Util3D.vector(poleSnapped, snapPt);
                cellPoly = hitPoly.transform(TransformUtil.translate(translate.x, translate.y, translate.z).getInfo(), 0);
            } else {
                // Generate a cursor-centered AARectangle perpendicular to the normal hint:
                if(Math.abs(normalHint.x) == 1.0) {
                    cellPoly = new AARectangle((byte) 0, snapPt.x, snapPt.y - halfThick, snapPt.z - halfThick, snapPt.y + halfThick,
                        snapPt.z + halfThick, false);
                } else if(Math.abs(normalHint.y) == 1.0) {
                    cellPoly = new AARectangle((byte) 1, snapPt.y, snapPt.x - halfThick, snapPt.z - halfThick, snapPt.x + halfThick,
                        snapPt.z + halfThick, false);
                } else {
                    // normalHint should be one of (1, 0, 0) or (0, 1, 0) or (0, 0, 1)
                    cellPoly = new AARectangle((byte) 2, snapPt.z, snapPt.x - halfThick, snapPt.y - halfThick, snapPt.x + halfThick,
                        snapPt.y + halfThick, false);
                }
            }

            // Calculate extrude vector.
            Vector3d normal = Util3D.normalize(cellPoly.getNormal(true));
            double camDot = normal.dot(ray.dir);
            // A positive dot product means the normal points along the ray, away from the camera;
            // it is negated when TOWARD_CAMERA is wanted, and vice versa. A dot of exactly 0 keeps
            // the normal as is.
            if(camDot > 0.0 && d_orient == Orient.TOWARD_CAMERA || camDot < 0.0 && d_orient == Orient.AWAYFROM_CAMERA)
                normal.negate();

            normal.scale(height);

            // Extrude the poly!
            ExtrudedPoly poly = new ExtrudedPoly(cellPoly, normal);
            // Only the bounding box of the extrusion is kept, so the placed block is axis aligned.
            return new Pair<>(poly.getBoundingBox(new AABox()), gridCell);
        }
    }

    /**
     * Overwrites one coordinate of p on place; an axis outside 0 to 2 leaves p unchanged.
     */
    protected static void convertPointFromDepth(Point3d p, double value, int axis) {
        switch(axis) {
            case 0:
                p.set(value, p.y, p.z);
                break;

            case 1:
                p.set(p.x, value, p.z);
                break;

            case 2:
                p.set(p.x, p.y, value);
                break;
        }
    }

    protected void setOrient(Orient orient) {
        d_orient = orient;
        updateBlock();
        repaintSurface();
    }

    /**
     * Picks the nearest grid cell hit along the ray.
     */
    protected IsectInfo pickGridCell(final Point3d rayStart, final Vector3d ray_dir) {
        final IGridSnapper snapper = ((ModelView) getModelView()).getCurrentSnapperObj();
        // Without a current grid snapper there are no cells to hit.
        if(snapper == null)
            return null;

        // The start point is projected to the screen, pushed to depth 1.0 and mapped back, giving
        // the far end of the segment the R-tree test checks.
        final Point3d farPt_cam = getView().worldToScreen(rayStart);
        farPt_cam.z = 1.0;
        final Point3d farPt_world = getView().screenToWorld(farPt_cam);

        // Get closest hit.
        final List<IsectInfo> isects = new ArrayList<>();
        final TaskProgress progress = new TaskProgress();

        // Only face hits are expected; each is ranked by its parameter t along the ray from
        // rayStart.
        snapper.pickCells(new IIsectCollector() {
            public TaskProgress getProgress() {
                return progress;
            }

            @Override
            public void addNonFace(Object container, Point3d pt, GeomType type) {
                assert(false);
            }

            @Override
            public void addInfinite(Object container, Point3d pt, GeomType type, IPrimitive prim) {
                assert(false);
            }

            @Override
            public void addFace(Object container, Point3d pt, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal, IPrimProps props) {
                double proxy = Util3D.tOnLine(rayStart, ray_dir, pt);
                isects.add(new IsectInfo(GeomType.FACE, container, pt, getPrim, props, new RayPointProx(proxy, 0.0)));
            }

        }, rayStart, ray_dir, (ITest) new LineSegRTreeTest(rayStart, farPt_world));

        if(isects.isEmpty())
            return null;

        {
            // Ascending proximity puts the hit nearest the ray start first.
            Collections.sort(isects, new Comparator<IsectInfo>() {
                @Override
                public int compare(IsectInfo a, IsectInfo b) {
                    return a.prox.compareTo(b.prox);
                }
            });
        }

        return isects.iterator().next();
    }

    private void addBlock() {
        // Incorporate block's min position.
        // Use the picked grid cell's min corner when there is one.
        AABoxGeom addme = d_block;
        {
            IPolygon rect = d_gridCell;
            Point3d min;

            if(rect != null) {
                min = rect.getBoundingBox(new AABox()).getMin();
            } else {
                min = addme.getBoundingBox(new AABox()).getMin();
            }

            // A repeated minimum corner, common when a drag stays in one cell, returns before
            // publishing anything.
            if(d_coordsUsed.contains(min)) { // Not allow overlapping placements.
                return;
            } else {
                d_coordsUsed.add(min);
            }
        }

        // The list size before adding becomes the slot id, matching the list index.
        fireUpdate(d_blocksToAdd.size(), GeomNodeUtil.newNode(addme), null);
        d_blocksToAdd.add(addme);
    }

    @Override
    protected String getStatusMessage() {
        Pair<AABox, IPolygon> p = getBlockCoordsGeom();
        // The block geometry is recomputed here; with no result the status is empty.
        return (p == null) ? "" : String.format(Intl.intl("Grid cell: %1$s -> %2$s [%3$s x %4$s x %5$s]"), toString(p.v1.getMin()),
            toString(p.v1.getMax()), toString(p.v1.getWidth()), toString(p.v1.getDepth()), toString(p.v1.getHeight()));
    }

    public void pointAdded(MouseHistory src, MouseHistory.Point p) {
        // Nothing to do on mouse history change.
    }

    protected static class Func extends ToolFunc<DrawGridCellTool> {

        @Override
        public void mouseEntered(DrawGridCellTool t, MouseEvent e) {
            super.mouseEntered(t, e);
            // showBlock publishes the old box first; updateBlock then replaces it with one under
            // the cursor.
            t.showBlock();
            t.updateBlock();
            t.repaintSurface();
        }

        @Override
        public void mouseExited(DrawGridCellTool t, MouseEvent e) {
            super.mouseExited(t, e);
            t.hideBlock();
            t.repaintSurface();
        }

        @Override
        public void mouseMoved(DrawGridCellTool t, MouseEvent e) {
            super.mouseMoved(t, e);
            t.updateBlock();
            t.repaintSurface();
        }

        @Override
        public void mousePressed(DrawGridCellTool t, MouseEvent e) {
            super.mousePressed(t, e);
            // Only the left button starts a stroke; setConsumeEvents(true) is reset to false on
            // release.
            if(e.getButton() != MouseEvent.BUTTON1) {
                return;
            }

            t.setConsumeEvents(true);
            t.addBlock();
            t.repaintSurface();
        }

        @Override
        public void mouseDragged(DrawGridCellTool t, MouseEvent e) {
            super.mouseDragged(t, e);
            if(!t.isDragging(MouseEvent.BUTTON1)) {
                return;
            }

            // The preview is recomputed before adding so the block lands under the current cursor;
            // revisiting a cell is rejected by d_coordsUsed.
            t.updateBlock();
            t.addBlock();
            t.repaintSurface();
        }

        @Override
        public void mouseReleased(DrawGridCellTool t, MouseEvent e) {
            super.mouseReleased(t, e);
            if(e.getButton() != MouseEvent.BUTTON1) {
                return;
            }

            // The final addBlock is usually rejected as a duplicate of the last drag position. The
            // preview is hidden around fireFinish and then shown again.
            t.addBlock();
            t.hideBlock();
            t.fireFinish(true);
            t.showBlock();

            // Stroke slots 0 to size-1 are removed and both collections cleared, so the next
            // stroke numbers its slots from 0 with no remembered corners.
            for(int i = 0; i < t.d_blocksToAdd.size(); ++i) {
                t.fireRemove(i);
            }

            t.d_blocksToAdd.clear();
            t.d_coordsUsed.clear();
            t.setConsumeEvents(false);
            t.finish();
            t.repaintSurface();
        }
    }

    protected class FlipExtrusion extends BooleanAction {
        private final Orient d_orient;

        public FlipExtrusion(Orient o) {
            // The outer field is qualified because this class's own d_orient shadows it; the
            // action starts selected when it matches the tool's orientation.
            super(o.name, DrawGridCellTool.this.d_orient == o);
            d_orient = o;
        }

        protected void stateChanged() {
            if(isSelected()) {
                setOrient(d_orient);
            }
        }
    }

    private enum Orient {
        TOWARD_CAMERA(Intl.intl("Extrude toward camera")), AWAYFROM_CAMERA(Intl.intl("Extrude away from camera"));

        private final String name;

        private Orient(String name) {
            this.name = name;
        }

        /**
         * @return the opposite orientation
         */
        public Orient next() {
            // With two constants, each returns the other; the default branch is never reached.
            switch(this) {
                case TOWARD_CAMERA:
                    return AWAYFROM_CAMERA;

                case AWAYFROM_CAMERA:
                    return TOWARD_CAMERA;

                default:
                    return null;
            }
        }
    }
}
