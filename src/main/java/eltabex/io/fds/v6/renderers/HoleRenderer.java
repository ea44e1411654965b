/*
 * Writes a HOLE record for each hole, first stretching its box outward past the edge of any grid
 * it nearly touches, when allowed. render gathers the grids from the same item collection into
 * d_grids before the superclass processes the holes, so finalizeGeom can see them. Each grid is
 * paired with a test box shrunk by half a boundary cell. For each overlapping grid, testExpansion
 * measures how far each hole face must move to sit one tenth of a cell beyond the grid boundary.
 * The smallest distance per face is applied when the render props allow boundary-hole expansion.
 */
package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Renders IHoles
 */
public class HoleRenderer extends AFDSObjRenderer<IHole> {
    /**
     * Fraction of the boundary cell width by which a stretched hole face ends up beyond the grid
     * edge.
     */
    public final static double EXPANSION_SCALE = 0.1;
    private final PinConnectionRenderer d_pinConns;
    private final List<Pair<Grid, AABox>> d_grids;

    public HoleRenderer(FDSRasterization rasterization, PinConnectionRenderer pinConns) {
        super(rasterization);

        d_pinConns = pinConns;
        d_grids = new ArrayList<Pair<Grid, AABox>>();
    }

    public void getPyroTypes(Set<Class<? extends IPyroObject>> set) {
        set.add(IHole.class);
        set.add(Grid.class);
    }

    public boolean render(IFDSRecordRenderer recordRenderer, Collection<? extends IPyroObject> items) {
        for (Grid g : theUtil.filter(items, Grid.class)) {
            // Grids with an empty division array are skipped, because getGridTestBounds and
            // testExpansion read the first and last cell widths.
            if ((g.getXDivisions().length == 0) || (g.getYDivisions().length == 0) || (g.getZDivisions().length == 0)) continue;
            d_grids.add(new Pair<Grid, AABox>(g, getGridTestBounds(g)));
        }

        return super.render(recordRenderer, theUtil.filter(items, IHole.class));
    }

    @Override
    protected boolean renderBlock(IFDSRecordRenderer recordRenderer, AABoxGeom geom, IHole hole, FaceProps[] faceProps) {
        Color[] colors = new Color[faceProps.length];
        // Only colors are needed from the face properties; both overloads end up in the IGeom
        // version below.
        for (int i = 0; i < faceProps.length; i++) {
            colors[i] = faceProps[i].color;
        }

        return renderBlock(recordRenderer, geom, hole, colors);
    }

    @Override
    protected boolean renderBlock(IFDSRecordRenderer recordRenderer, IHole hole) {
        return renderBlock(recordRenderer, hole.getGeom().flatten().getLocalGeom(), hole, hole.getColors());
    }

    public boolean renderBlock(IFDSRecordRenderer recordRenderer, IGeom geom, IHole hole, Color[] colors) {
        FDSRenderRecord boxRecord = FDS6Const.newRenderRecord("HOLE");
        boxRecord.setValue("ID", hole.getName());
        boxRecord.setComment(hole.getDesc());

        IGeom finalBlockGeom = finalizeGeom(recordRenderer.props(), geom);
        // XB comes from the bounding box of the possibly expanded geometry, so every hole is
        // written as an axis-aligned box.
        renderAABox(boxRecord, "XB", finalBlockGeom.getBoundingBox(new AABox()));

        renderEvac(boxRecord, "EVACUATION", "MESH_ID", hole.getEvac());

        // Only the first color is written.
        renderColor(boxRecord, hole.isVisible(), colors[0], "RGB", "COLOR", "TRANSPARENCY");

        renderCustomFDSProps(boxRecord, hole);

        d_pinConns.markForInputRetrieval(hole.getInputPin(), boxRecord, "CTRL_ID", "DEVC_ID");

        d_pinConns.renderConnections(recordRenderer, hole);

        return true;
    }

    private IGeom finalizeGeom(FDSRenderProps props, IGeom geom) {
        AABox box = geom.getBoundingBox(new AABox());

        boolean needsExpansion = false;
        // One entry per face, in the order minX, maxX, minY, maxY, minZ, maxZ. MAX_VALUE marks a
        // face that no grid asked to move, and when several grids qualify, the smaller distance
        // wins.
        double[] distsToGridEdges = new double[6];
        Arrays.fill(distsToGridEdges, Double.MAX_VALUE);

        for (Pair<Grid, AABox> gridPair : d_grids) {
            Grid grid = gridPair.v1;

            // Only grids whose shrunk test box overlaps the hole box, within 1e-9, are considered.
            if (!box.test(gridPair.v2, 1e-9).positive) continue;

            AABox testedGridBox = grid.getBounds();

            needsExpansion |= testExpansion(distsToGridEdges, 0, box.getMinX(), testedGridBox.getMinX(), grid.getXDivisions());
            needsExpansion |= testExpansion(distsToGridEdges, 1, box.getMaxX(), testedGridBox.getMaxX(), grid.getXDivisions());
            needsExpansion |= testExpansion(distsToGridEdges, 2, box.getMinY(), testedGridBox.getMinY(), grid.getYDivisions());
            needsExpansion |= testExpansion(distsToGridEdges, 3, box.getMaxY(), testedGridBox.getMaxY(), grid.getYDivisions());
            needsExpansion |= testExpansion(distsToGridEdges, 4, box.getMinZ(), testedGridBox.getMinZ(), grid.getZDivisions());
            needsExpansion |= testExpansion(distsToGridEdges, 5, box.getMaxZ(), testedGridBox.getMaxZ(), grid.getZDivisions());
        }

        // needsExpansion only enables the rewrite: faces whose distance stayed MAX_VALUE keep
        // their original coordinate.
        if (needsExpansion && props.expandBoundaryHoles()) {
            double[] vals = new double[] { box.getMinX(), box.getMaxX(), box.getMinY(), box.getMaxY(), box.getMinZ(), box.getMaxZ() };
            for (int i = 0; i < distsToGridEdges.length; i++) {
                double val = distsToGridEdges[i];
                if (val != Double.MAX_VALUE) {
                    // Even slots are minimum faces and move down; odd slots are maximum faces and
                    // move up.
                    if (i % 2 == 0) {
                        vals[i] -= val;
                    } else {
                        vals[i] += val;
                    }
                }
            }

            short swiz = 0;
            // An AABoxGeom input keeps its swizzle; any other geometry gets 0.
            if (geom instanceof AABoxGeom) {
                swiz = ((AABoxGeom)geom).swizzle;
            }

            geom = new AABoxGeom(new Point3d(vals[0], vals[2], vals[4]),
                                 new Point3d(vals[1], vals[3], vals[5]), swiz);
        }

        return geom;
    }

    /**
     * @return should the test box be expanded to the grid edge
     */
    private boolean testExpansion(double[] dists, int face, double e, double eTest, UnitDouble[] divs) {
        // Minimum faces are judged against the first cell width, maximum faces against the last.
        if (face % 2 == 0) {
            double spacingT = divs[0].getValue(Geometry.LU);

            // A face qualifies when it lies less than half a cell inside the grid edge and less
            // than a tenth of a cell outside it. For example, with edge 0, first cell 0.2 and hole
            // face 0.05: 0.05 < 0.1 and 0.05 > -0.02, so dist = 0.07 and the face moves to -0.02.
            if (e < (eTest + spacingT * 0.5) && e > (eTest - spacingT * EXPANSION_SCALE)) {
                double dist = e - (eTest - spacingT * EXPANSION_SCALE);
                if (dist < dists[face]) {
                    dists[face] = dist;
                }

                return true;
            }
        } else {
            double spacingT = divs[divs.length - 1].getValue(Geometry.LU);

            // Mirror of the minimum case: the face moves up to a tenth of a cell beyond the
            // maximum edge.
            if (e > (eTest - spacingT * 0.5) && e < (eTest + spacingT * EXPANSION_SCALE)) {
                double dist = (eTest + spacingT * EXPANSION_SCALE) - e;
                if (dist < dists[face]) {
                    dists[face] = dist;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Grid bounds are pulled in by half the first and last cell width on each axis. For example, x
     * from 0 to 10 with first cell 1 and last cell 2 gives 0.5 to 9. Every division array must be
     * non-empty.
     */
    private static AABox getGridTestBounds(Grid g) {
        AABox box = g.getBounds();

        return new AABox(box.getMinX() + g.getXDivisions()[0].getValue(Geometry.LU) * 0.5,
                         box.getMinY() + g.getYDivisions()[0].getValue(Geometry.LU) * 0.5,
                         box.getMinZ() + g.getZDivisions()[0].getValue(Geometry.LU) * 0.5,
                         box.getMaxX() - g.getXDivisions()[g.getXDivisions().length - 1].getValue(Geometry.LU) * 0.5,
                         box.getMaxY() - g.getYDivisions()[g.getYDivisions().length - 1].getValue(Geometry.LU) * 0.5,
                         box.getMaxZ() - g.getZDivisions()[g.getZDivisions().length - 1].getValue(Geometry.LU) * 0.5);
    }
}
