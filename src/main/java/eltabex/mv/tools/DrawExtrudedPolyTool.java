/*
 * Builds an extruded solid from points clicked on the working plane. Each mouse-history change
 * calls pointAdded, which rebuilds the shape through update and construct and publishes it as
 * geometry slot 0. construct makes an axis-aligned box when the second point was dragged, a green
 * outline with extruded side quads while still drawing, and an ExtrudedPoly once completing. The
 * tool finishes itself when a dragged box is committed or the contour closes on its first point;
 * Enter and the Close menu action finish it explicitly. Extrusion distance and sign come from the
 * shared THICKNESS property, which the toggle and ChangeExtrusion rewrite.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.gui.MenuBuilder;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.ILinearCurve;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Tool for making poly lines, polygons, and boxes.
 */
public class DrawExtrudedPolyTool extends ADrawTool implements MouseHistory.IListener,
    ValueEditor.IListener {
    /**
     * Last shape built by update, or null when the points give no shape; pointAdded and finish
     * read it after update has refreshed it.
     */
    private IGeom d_geom;

    public DrawExtrudedPolyTool(IToolController ctrlr, DrawProps props) {
        super(ctrlr, props, DrawProps.GeomSpace.S3D);
        addToggleListener(new IToggleListener() {
            @Override
            public void toolToggled(IPyroTool sender) {
                // Toggling negates the stored thickness, so the extrusion moves to the other side
                // of the working plane, and setExtrusion redraws the preview.
                setExtrusion(getProps().get(DrawProps.THICKNESS).negate());
            }
        });
    }

    @Override
    public Class getGeomType() {
        return ExtrudedPoly.class;
    }

    @Override
    protected void addContextMenuActions(MenuBuilder mb) {
        // Close is offered only with at least three committed points, the fewest that can make a
        // polygon.
        if(canComplete()) {
            mb.add(new FinishAction());
            mb.addSeparator();
        }

        // Exactly one of the pair is selected; each constructor compares its sign with the current
        // thickness to decide which starts checked.
        mb.addMutuallyExclusive(new ChangeExtrusion(true), new ChangeExtrusion(false));

        super.addContextMenuActions(mb);
    }

    protected boolean canComplete() {
        return getClickHistory().committedSize() >= 3;
    }

    private void finishIfClosed() {
        Deque<MouseHistory.Point> hist = getClickHistory().getHistory();

        // A closed contour repeats its first point, so it needs at least three entries; for A, B,
        // A the tool finishes, construct drops the repeat, two points remain, and fireFinish
        // reports false.
        if(hist.size() >= 3) {
            //Get whether working geom is closed.
            if(hist.peekFirst().equals(hist.peekLast()))
                finish();
        }
    }

    @Override
    public void finish() {
        // Points are finalized before update(true) so construct sees the final history and takes
        // the completing branch instead of building the preview group.
        getClickHistory().finalizePoints();
        update(true);
        fireFinish(d_geom != null);

        super.finish();
    }

    @Override
    public void reset() {
        // Slot 0 is removed before d_geom is cleared so no stale preview stays drawn after a
        // reset.
        fireRemove(0);
        d_geom = null;

        super.reset();
    }

    public void pointAdded(MouseHistory src, MouseHistory.Point p) {
        //This event is fired whether this is hover or final.
        update(false);

        //Finish immediately if this is an AABox.
        if(p.dragged && p.committed && d_geom instanceof AABoxGeom) {
            finish();
        } else if(p.committed) {
            //This tool finishes when the contour forms a closed poly.
            finishIfClosed();
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Repaints are paused while the superclass and finish handle the key, then resumed once
        // with the current snap.
        pauseRepaint();
        super.keyPressed(e);

        switch(e.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                finish();
                e.consume();
                break;
        }

        resumeRepaint(true); //Update from current snap.
    }

    protected void setExtrusion(UnitDouble extrusion) {
        // Thickness lives in the shared props, so the new value also sets the sign that
        // ChangeExtrusion reads when the menu is next built.
        getProps().set(DrawProps.THICKNESS, extrusion);
        update(false);
    }

    /**
     * Updates rendering and status message, but does not push to history yet.
     */
    private void update(boolean completed) {
        Pair<IGeom, IPropsSrc> spec = construct(completed);
        d_geom = spec.v1;
        if(d_geom != null) {
            fireUpdate(0, GeomNodeUtil.newNode(d_geom), spec.v2);
        } else {
            // A null shape clears slot 0 so the old preview does not linger.
            fireRemove(0);
        }
        updateStatusMessage();
        repaintSurface();
    }

    /**
     * Builds the geometry based on what's been clicked.
     */
    private Pair<IGeom, IPropsSrc> construct(boolean completing) {
        final DrawProps props = getProps();

        // One point or none cannot form a segment, box or polygon.
        if(getClickHistory().size() <= 1)
            return new Pair<>(null, null); //not enough points for geometry.

        final Deque<MouseHistory.Point> hist = getClickHistory().getHistory();
        List<Point3d> locs = new ArrayList<>(hist.size());
        for(MouseHistory.Point p : hist) {
            locs.add(p.p);
        }

        //Get working extrusion vector.
        final Vector3d extrusion = getWorkingPlane().getNormal();
        // The plane normal scaled by thickness in Geometry.LU; thickness -0.5 with normal (0,0,1)
        // gives (0,0,-0.5), extruding below the plane.
        extrusion.scale(props.get(DrawProps.THICKNESS).getValue(Geometry.LU));

        if(locs.size() == 2 && hist.peekLast().dragged) {
            //Make AABoxGeom.
            AABox aabox = new AABox();
            // The box spans both corners plus the first corner shifted by the extrusion: (0,0,0),
            // (2,3,0) with extrusion (0,0,1) gives (0,0,0) to (2,3,1). This branch runs whether or
            // not the tool is completing.
            aabox.add(new Point3d[] { locs.get(0), locs.get(1), Util3D.add(locs.get(0), extrusion) });
            IGeom geom = new AABoxGeom(aabox);

            return new Pair<>(geom, null);
        } else if(locs.size() > 1 && !completing) {
            //While still drawing, show the outline and its extruded sides.
            ILinearCurve curve = (locs.size() == 2) ? new LineSeg(locs.get(0), locs.get(1))
                : new PolyLine(theUtil.toArray(locs, Point3d.class));

            final List<IGeom> geoms = new ArrayList<>();
            geoms.add(curve);

            // One side quad per segment, so n points give n-1 quads; the vertex order a, b, d, c
            // walks round the segment and its extruded copy.
            for(int i = 0; i < curve.getNumVerts() - 1; ++i) {
                Point3d a = curve.getVert(i), b = curve.getVert(i + 1), c = Util3D.add(a, extrusion), d = Util3D.add(b,
                    extrusion);
                geoms.add(new Quad(a, b, d, c));
            }

            PropsBuilder prop_builder = new PropsBuilder();

            // Green edges of width 3, with a translucent green face style (alpha 100) for the
            // filled parts.
            prop_builder.add(new IPrimProps.Edge(Color.GREEN, 3.0, IPrimProps.DEF_STIPPLE, 0));
            prop_builder.add(new IPrimProps.Face(new Color(0, 255, 0, 100), null, 0), geoms.size() - 1);

            GeomGroup group = new GeomGroup(geoms);
            return new Pair<>(group, prop_builder.finalizeProps());
        } else if(locs.size() >= 3) {
            //Remove duplicate closing point.
            if(locs.get(locs.size() - 1).equals(locs.get(0)))
                locs.remove(locs.size() - 1);

            // The size is checked again because dropping the closing point can leave only two
            // points.
            if(locs.size() >= 3) {
                IPolygon poly = PolyUtil.newPoly(theUtil.toArray(locs, Point3d.class));
                // The polygon from the remaining points is swept along the same extrusion vector
                // the preview used.
                ExtrudedPoly polyRect = new ExtrudedPoly(poly, extrusion);
                return new Pair<>(polyRect, null);
            }
        }

        return new Pair<>(null, null);
    }

    protected class ChangeExtrusion extends BooleanAction {
        private boolean d_positive;

        public ChangeExtrusion(boolean pos) {
            // Zero thickness has signum 0, so the positive action starts selected.
            super(pos ? Intl.intl("Use positive extrusion") : Intl.intl("Use negative extrusion"), pos == Math.signum(
                getProps().get(DrawProps.THICKNESS).getValueNoUnit()) >= 0.0);
            d_positive = pos;
        }

        protected void stateChanged() {
            if(isSelected()) {
                // The absolute value is taken before applying the sign, so choosing an action sets
                // the sign instead of flipping it; thickness -2 with the positive action gives 2.
                UnitDouble dist = getProps().get(DrawProps.THICKNESS).abs();

                if(!d_positive) {
                    dist = dist.negate();
                }

                setExtrusion(dist);
            }
        }
    }

    protected class FinishAction extends guiAction {
        public FinishAction() {
            super(Intl.intl("Close"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            finish();
        }
    }
}
