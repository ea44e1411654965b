/*
 * Implements three mesh editing actions on the meshes in the current selection, with selected
 * groups expanded into their meshes: merge, refine or coarsen, and split. Each action reads the
 * selection through the shared helper and asks the user through a dialog where needed. It then
 * builds new Grid objects or per-grid tasks and runs them as one CompositeTask through the
 * mediator's task manager, so the change is applied as a single named step. Merging requires the
 * meshes to differ along at most one axis and to touch end to end, then concatenates their
 * division arrays along that axis. Splitting turns split planes into sorted per-axis positions and
 * cuts each mesh's line positions at the nearest line, keeping at least three cells on each side.
 * It then builds one mesh per combination of pieces.
 */
package eltabex.gui.actions;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.Tasks;
import eltabex.geom.Geometry;
import eltabex.gui.comboboxes.GridComboBox;
import eltabex.gui.grid.RefineMeshDlg;
import eltabex.gui.grid.SplitMeshDlg;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Stateless container; the nested actions fetch the application and mediator afresh on every
 * invocation instead of holding references.
 */
public class ActionsMesh {
    /**
     * Zero metres; getExtent returns it for an empty division array and uses it as the marker that
     * no division has been added yet.
     */
    private static final UnitDouble UD_ZERO = new UnitDouble(0, SI.METER);

    /**
     * Sums the cell sizes of one axis into that axis's length, starting from the first division so
     * the sum carries its unit. Example: divisions 0.5, 0.5 and 1.0 give 2.0.
     */
    private static UnitDouble getExtent(UnitDouble[] divisions) {
        UnitDouble extent = UD_ZERO;
        for (UnitDouble d : divisions) {
            if (extent == UD_ZERO) {
                extent = d;
            } else {
                extent = extent.add(d);
            }
        }
        return extent;
    }

    /**
     * The typed getSelected call and the instanceof checks drop every other kind of selected
     * object. Each selected group is replaced by the meshes its flatten returns, and the order
     * follows the selection.
     */
    private static List<Grid> getSelectedMeshes(EltaBexSelectionModel selectionModel) {
        List<IPyroObject> selection = new ArrayList(
                selectionModel.getSelected(IPyroObject.class, Grid.class, GridList.class));
        List<Grid> meshes = new ArrayList();
        for (IPyroObject selectee : selection) {
            if (selectee instanceof Grid) {
                meshes.add((Grid) selectee);
            } else if (selectee instanceof GridList) {
                meshes.addAll(((GridList) selectee).flatten());
            }
        }
        return meshes;
    }

    /**
     * Modal dialog that lets the user pick, from the meshes being merged only, the mesh whose cell
     * sizes the merge keeps.
     */
    private static class MeshChooserDlg extends guiDialog {
        private GridComboBox d_cbMeshes;

        public MeshChooserDlg(Window parent, String title, GridList rootMeshGroup,
                final Collection<Grid> chooseFrom) {
            super(parent, title, 9);
            d_cbMeshes = new GridComboBox(rootMeshGroup);
            // The combo box is built over the whole mesh tree, so this filter limits its entries
            // to the candidate meshes.
            d_cbMeshes.setFilter(new Predicate<Grid>() {
                @Override
                public boolean test(Grid t) {
                    return chooseFrom.contains(t);
                }
            });
            GridBagHelper dp = new GridBagHelper(getDialogPane());
            dp.addFilledRow(new guiLabel(Intl.intl("The selected meshes have different cell sizes.")));
            dp.addRow(new guiLabel(Intl.intl("Use Cell Size from Mesh: ")), d_cbMeshes);
            // Preselects the first candidate; chooseFrom must not be empty or next throws.
            d_cbMeshes.setSelectedItem(chooseFrom.iterator().next());
        }

        /**
         * May return null; the caller treats null like a cancel.
         */
        public Grid getSelectedMesh() {
            return (Grid) d_cbMeshes.getSelectedItem();
        }
    }

    /**
     * Merges the selected meshes into one mesh when they line up along a single axis.
     */
    public static class MergeMeshAction extends guiAction {
        private static final ImageIcon ICON = null;

        public MergeMeshAction() {
            super(Intl.intl("Merge Meshes"), ICON);
        }

        /**
         * Merging is offered only when the typed selection reports itself exclusive and at least
         * two meshes remain after groups are expanded.
         */
        public static boolean isMergeOptionAvailable(EltaBexSelectionModel selectionModel) {
            return selectionModel.getSelected(IPyroObject.class, Grid.class, GridList.class).isExclusive()
                && 1 < getSelectedMeshes(selectionModel).size();
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            EltaBex app = (EltaBex) Application.getApp();
            PyroMod mediator = app.getMediator();

            final List<Grid> meshes = getSelectedMeshes(mediator.getSelectionModel());

            // determine unified bounds
            AABox unifiedBounds = null;
            for (Grid mesh : meshes) {
                // Example: boxes spanning x 0..1 and x 1..2, with equal y and z, give a unified x
                // range of 0..2.
                if (unifiedBounds == null) {
                    unifiedBounds = new AABox(mesh.getBounds());
                } else {
                    unifiedBounds.add(mesh.getBounds());
                }
            }

            // Determine the axes in which the mesh bounds differ from the unified bounds. A bit is set for an axis
            // if any mesh does not span the whole unified extent along that axis.
            final double TOLERANCE = 0.000001; // [m]
            // Bit 0x01 stands for x, 0x02 for y and 0x04 for z. In the example, the first mesh's
            // max x of 1 differs from the unified 2, so 0x01 is set while y and z stay clear.
            final byte diffAxesBits;
            {
                byte b = 0;
                for (Grid mesh : meshes) {
                    AABox bounds = mesh.getBounds();
                    if (!theUtil.eq0(bounds.getMinX() - unifiedBounds.getMinX(), TOLERANCE)
                            || !theUtil.eq0(bounds.getMaxX() - unifiedBounds.getMaxX(), TOLERANCE)) {
                        b |= 0x01;
                    }
                    if (!theUtil.eq0(bounds.getMinY() - unifiedBounds.getMinY(), TOLERANCE)
                            || !theUtil.eq0(bounds.getMaxY() - unifiedBounds.getMaxY(), TOLERANCE)) {
                        b |= 0x02;
                    }
                    if (!theUtil.eq0(bounds.getMinZ() - unifiedBounds.getMinZ(), TOLERANCE)
                            || !theUtil.eq0(bounds.getMaxZ() - unifiedBounds.getMaxZ(), TOLERANCE)) {
                        b |= 0x04;
                    }
                }
                diffAxesBits = b;
            }

            // validate meshes
            if (0 != diffAxesBits && 0 != (diffAxesBits & (diffAxesBits - 1))) {
                // Test: "Differ in more than one axis." diffAxesBits must be a power of two or zero.
                JOptionPane.showMessageDialog(app.getMainFrame(),
                        Intl.intl("Unable to merge meshes.\nMeshes differ in more than one axis."), Intl.intl("Error"),
                        JOptionPane.WARNING_MESSAGE);
                // Reached when more than one axis bit is set. b & (b - 1) clears the lowest bit,
                // so 0x03 & 0x02 = 0x02 is rejected, while 0x04 & 0x03 = 0 passes, as does 0.
                return;
            }
            // equalSize[axis] is true if all meshes have one and the same cell size along that axis
            final boolean[] equalSize = new boolean[]{true, true, true};
            {
                // gsize is shared by all meshes and never reset. getCellSize clears an axis flag
                // once any mesh has unequal divisions along it, so one non-uniform mesh, the first
                // included, makes that axis unequal for the whole merge.
                boolean[] gsize = new boolean[]{true, true, true};
                UnitPoint3D refSize = null;
                {
                    for (Grid mesh : meshes) {
                        if (null == refSize) {
                            // The first mesh supplies the reference size, which is the first
                            // division on each axis.
                            refSize = getCellSize(mesh, gsize);
                        } else {
                            UnitPoint3D gridSize = getCellSize(mesh, gsize);
                            // An axis stays equal only while every mesh so far is uniform along it
                            // and has a first division within tolerance of the reference.
                            equalSize[0] &=
                                    gsize[0] && (refSize.xu().diff(gridSize.xu())).getValue(SI.METER) <= TOLERANCE;
                            equalSize[1] &=
                                    gsize[1] && (refSize.yu().diff(gridSize.yu())).getValue(SI.METER) <= TOLERANCE;
                            equalSize[2] &=
                                    gsize[2] && (refSize.zu().diff(gridSize.zu())).getValue(SI.METER) <= TOLERANCE;
                        }
                    }
                }
            }
            // Orders meshes by their minimum coordinate on the merge axis; the adjacency check and
            // the concatenation of divisions both rely on this order. With no differing axis the
            // comparator returns 0, and the stable Collections.sort leaves the order unchanged.
            Collections.sort(meshes, new Comparator<Grid>() {
                @Override
                public int compare(Grid o1, Grid o2) {
                    if (0 != (diffAxesBits & 0x01)) {
                        // sort by x
                        return Double.compare(o1.getMinPoint().x(SI.METER), o2.getMinPoint().x(SI.METER));
                    } else if (0 != (diffAxesBits & 0x02)) {
                        return Double.compare(o1.getMinPoint().y(SI.METER), o2.getMinPoint().y(SI.METER));
                    } else if (0 != (diffAxesBits & 0x04)) {
                        return Double.compare(o1.getMinPoint().z(SI.METER), o2.getMinPoint().z(SI.METER));
                    }
                    return 0;
                }
            });
            {
                // ensure adjacency. One less than the number of meshes.
                byte checkBits = 0;
                // Compares each mesh's max with the next mesh's min on every axis, but only the
                // merge-axis bit is tested afterwards. Example: one mesh ends at x 1.0 and the
                // next starts at 1.5; the 0.5 m gap exceeds 1e-6, so 0x01 is set and the merge is
                // refused.
                for (int i = 1; i < meshes.size(); ++i) {
                    AABox bnds1 = meshes.get(i - 1).getBounds();
                    AABox bnds2 = meshes.get(i).getBounds();
                    checkBits |= (0.000001 < Math.abs(bnds2.getMinX() - bnds1.getMaxX())) ? 0x01 : 0x00;
                    checkBits |= (0.000001 < Math.abs(bnds2.getMinY() - bnds1.getMaxY())) ? 0x02 : 0x00;
                    checkBits |= (0.000001 < Math.abs(bnds2.getMinZ() - bnds1.getMaxZ())) ? 0x04 : 0x00;
                }
                // When diffAxesBits is zero, every mesh has the unified box and this test always
                // passes.
                if (0 != (diffAxesBits & checkBits)) {
                    JOptionPane.showMessageDialog(app.getMainFrame(),
                            Intl.intl("Unable to merge meshes.\nMeshes must be adjacent."), Intl.intl("Error"),
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }

            // Cell sizes that differ along an axis that is not merged are those of one mesh, which the
            // user chooses.
            Grid cellsFrom = meshes.get(0);
            // A chooser is needed only when cell sizes disagree along an axis that is not merged.
            // The loop breaks after the first such axis, so the dialog appears at most once, and
            // the chosen mesh supplies the divisions of every unmerged axis.
            for (int axis = 0; axis < 3; ++axis) {
                if (!equalSize[axis] && 0 == (diffAxesBits & (1 << axis))) {
                    MeshChooserDlg dlg = new MeshChooserDlg(app.getMainFrame(), Intl.intl("Merge Meshes"),
                            mediator.getGridManager(), meshes);
                    // Any dialog result other than 1, or no selected mesh, abandons the merge
                    // before anything is changed.
                    if (1 != dlg.doModal() || null == dlg.getSelectedMesh()) {
                        return;
                    }
                    cellsFrom = dlg.getSelectedMesh();
                    break;
                }
            }

            // create merged mesh by adding and merging division arrays
            Grid gNew = new Grid(String.format(Intl.intl("%s-merged"), meshes.get(0).getName()),
                    (Grid.GridGeom) meshes.get(0).getGeom().getLocalGeom());
            // Folds the sorted meshes into gNew. Along the merged axis the next mesh's divisions
            // are appended after those gathered so far, on the other axes they come from
            // cellsFrom, and the bounds grow to cover gNew and the next mesh. Example along x: ten
            // divisions plus five give fifteen.
            for (int i = 1; i < meshes.size(); ++i) {
                Grid gg = gNew;
                Grid next = meshes.get(i);
                UnitDouble[] xDivs
                        = (0 == (diffAxesBits & 0x01)) ? cellsFrom.getXDivisions() : merge(gg.getXDivisions(), next.getXDivisions());
                UnitDouble[] yDivs
                        = (0 == (diffAxesBits & 0x02)) ? cellsFrom.getYDivisions() : merge(gg.getYDivisions(), next.getYDivisions());
                UnitDouble[] zDivs
                        = (0 == (diffAxesBits & 0x04)) ? cellsFrom.getZDivisions() : merge(gg.getZDivisions(), next.getZDivisions());
                AABox bounds = getUnifiedBounds(Arrays.asList(gg, next));
                UnitPoint3D min = new UnitPoint3D(bounds.getMin(), SI.METER);
                UnitPoint3D max = new UnitPoint3D(bounds.getMax(), SI.METER);
                gNew = new Grid(gNew.getName(), min, max, xDivs, yDivs, zDivs);
            }

            // plan tasks
            Set<GridList> parents = new LinkedHashSet(); // maintain insertion order
            // Records each merged mesh's parent in first-seen order; the cast assumes every parent
            // is a GridList.
            for (Grid mesh : meshes) {
                parents.add((GridList) mesh.getParent());
            }
            GridList parentToReplace = null;
            GridList clearParent = parents.iterator().next();
            // The parent is replaced only when all merged meshes share it and it holds exactly as
            // many meshes as are being merged, so the merge empties it.
            if (1 == parents.size() && clearParent.flatten().size() == meshes.size()) {
                parentToReplace = clearParent;
            }
            // Deleting the meshes, optionally deleting the parent, adding the new mesh to the root
            // list and selecting it all run as one composite task.
            CompositeTask ctask = new CompositeTask(mediator);
            {
                ctask.addTask(Tasks.delete(meshes));
                // The root list itself is never deleted, and the new mesh is always added to the
                // root list.
                if (null != parentToReplace && parentToReplace != mediator.getGridManager()) {
                    // All meshes being deleted are from a single parent. Replace that parent entirely with the newly
                    // created mesh. The new mesh takes the parent's name unless a mesh with that name already exists
                    // in the root list.
                    if (mediator.getGridManager().getAll(parentToReplace.getName()).isEmpty()) {
                        gNew.setName(parentToReplace.getName());
                    }
                    ctask.addTask(Tasks.delete(parentToReplace));
                }
                ctask.addTask(new AddTask<>(mediator.getGridManager(), gNew));
                ctask.addTask(new SelectTask(mediator, gNew));
            }
            mediator.getTaskManager().exec(ctask, Intl.intl("Merge Meshes"));
        }

        /**
         * Concatenates two division arrays with g1 first; because the meshes are sorted along the
         * merge axis, g1 holds the lower cells.
         */
        private UnitDouble[] merge(UnitDouble[] g1, UnitDouble[] g2) {
            UnitDouble[] nget = new UnitDouble[g1.length + g2.length];
            System.arraycopy(g1, 0, nget, 0, g1.length);
            System.arraycopy(g2, 0, nget, g1.length, g2.length);
            return nget;
        }

        /**
         * Returns each axis's first division as the representative cell size. Through
         * getDivisionSize it also clears the matching flag in equalSize when an axis is not
         * uniform.
         */
        private UnitPoint3D getCellSize(Grid grid, boolean[] equalSize) {
            return new UnitPoint3D(getDivisionSize(grid.getXDivisions(), equalSize, 0),
                    getDivisionSize(grid.getYDivisions(), equalSize, 1),
                    getDivisionSize(grid.getZDivisions(), equalSize, 2));
        }

        /**
         * Flags the axis as unequal once the diff from the first division exceeds 1e-6 m and stops
         * scanning there. It never sets a flag back to true, and the array must have at least one
         * element.
         */
        private UnitDouble getDivisionSize(UnitDouble[] divs, boolean[] equalSize, int axis) {
            UnitDouble div0 = divs[0];
            for (UnitDouble d : divs) {
                double difference = 0.000001; // [m]
                double thisDiff = div0.diff(d).getValue(SI.METER);
                if (difference < thisDiff) {
                    equalSize[axis] = false;
                    break;
                }
            }
            return div0;
        }

        /**
         * Returns null for an empty collection; the caller always passes the merged mesh so far
         * and the next mesh.
         */
        private AABox getUnifiedBounds(Collection<Grid> meshes) {
            AABox unifiedBounds = null;
            for (Grid mesh : meshes) {
                if (null == unifiedBounds) {
                    unifiedBounds = mesh.getBounds();
                } else {
                    unifiedBounds.add(mesh.getBounds());
                }
            }
            return unifiedBounds;
        }
    }

    /**
     * Refines or coarsens every selected mesh by one factor chosen in a dialog.
     */
    public static class RefineMeshAction extends guiAction {
        private static final ImageIcon ICON = null;

        public RefineMeshAction() {
            super(Intl.intl("Refine Mesh..."), ICON);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            EltaBex app = (EltaBex) Application.getApp();
            PyroMod mediator = app.getMediator();

            final List<Grid> selected = getSelectedMeshes(mediator.getSelectionModel());
            // The dialog gets the selected meshes and, separately, every other mesh; the
            // LinkedHashSet keeps tree order while the selected meshes are removed.
            Collection<Grid> allMeshes = new LinkedHashSet<>(mediator.getGridManager().flatten());
            allMeshes.removeAll(selected);

            RefineMeshDlg dlg = new RefineMeshDlg(app.getMainFrame(), selected, allMeshes);
            if (dlg.doModal() == 1) {
                // Coarsening cannot keep varying cell sizes, so the user is asked first if any
                // selected mesh is non-uniform on any axis.
                if (dlg.isCoarsen()) {
                    // check whether coarsen will result in non-uniform meshes
                    final double tolerance = 0.000001;
                    boolean uniform = true;
                    for (Grid grid : selected) {
                        uniform &= isUniform(grid, tolerance);
                    }
                    if (!uniform) {
                        int choice
                                = JOptionPane.showConfirmDialog(EltaBex.getApp().getMainFrame(),
                                        Intl.intl("Unable to maintain non-uniform meshes after coarsen.\n"
                                                + "Meshes will become uniform. Continue?"),
                                        Intl.intl("Warning"),
                                        JOptionPane.OK_CANCEL_OPTION);
                        // 0 is the OK choice of the OK/Cancel dialog; Cancel or closing the dialog
                        // aborts with nothing changed.
                        if (0 != choice) {
                            return;
                        }
                    }
                }
                // Each selected grid contributes its own refine task with the same fraction, and
                // all of them run as one named step.
                CompositeTask ctask = new CompositeTask(mediator);
                double fraction = dlg.getValue();
                for (Grid grid : selected) {
                    ctask.addTask(grid.taskRefine(fraction));
                }
                mediator.getTaskManager().exec(ctask, Intl.intl("Refine Mesh"));
            }
        }

        /**
         * A mesh counts as uniform only if all three of its axes are.
         */
        private boolean isUniform(Grid grid, double tolerance) {
            return isUniform(grid.getXDivisions(), tolerance) && isUniform(grid.getYDivisions(), tolerance)
                    && isUniform(grid.getZDivisions(), tolerance);
        }

        /**
         * Compares neighbouring divisions pairwise; an array with zero or one division counts as
         * uniform.
         */
        private boolean isUniform(UnitDouble[] divisions, double tolerance) {
            for (int i = 1; i < divisions.length; ++i) {
                if (tolerance < divisions[i - 1].diff(divisions[i]).getValue(SI.METER)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Splits meshes with one axis-aligned plane chosen in a dialog, or with a list of planes given
     * through taskSplit.
     */
    public static class SplitMeshAction extends guiAction {
        private static final ImageIcon ICON = null;

        public SplitMeshAction() {
            super(Intl.intl("Split Mesh..."), ICON);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            EltaBex app = (EltaBex) Application.getApp();
            PyroMod mediator = app.getMediator();

            List<Grid> meshes = getSelectedMeshes(mediator.getSelectionModel());

            // The dialog is given the combined box of all selected meshes as the range in which to
            // place the split.
            AABox unifiedBounds = GeomUtil.getBounds(meshes);

            SplitMeshDlg dlg = new SplitMeshDlg(app.getMainFrame(), app.getUnitSystem(), unifiedBounds);
            if (dlg.doModal() == 1) {
                List<Pair<Geometry.Axis, UnitDouble>> axisSplits = new ArrayList();
                axisSplits.add(new Pair<Geometry.Axis, UnitDouble>(dlg.getAxis(), dlg.getValue()));
                Task taskSplit = taskSplitMeshes(meshes, axisSplits);
                // A null task means no mesh could be split; taskSplitMeshes has already shown the
                // warning.
                if (null != taskSplit) {
                    mediator.getTaskManager().exec(taskSplit, Intl.intl("Split Mesh"));
                }
            }
        }

        /**
         * Turns general planes into axis splits. The axis is the one closest to the plane's
         * normal, used as an index into Geometry.Axis.values(), and the position is the negated w.
         * Example: w = -2.5 gives a split at 2.5 in Geometry.LU.
         */
        public static Task taskSplit(List<Grid> allMeshes, List<Plane3d> splitPlanes) {
            List<Pair<Geometry.Axis, UnitDouble>> axisSplits = new ArrayList(splitPlanes.size());
            for (Plane3d plane : splitPlanes) {
                Geometry.Axis axis = Geometry.Axis.values()[Util3D.getClosestAxis(plane.getNormal())];
                UnitDouble value = new UnitDouble(-plane.w, Geometry.LU);
                axisSplits.add(new Pair<Geometry.Axis, UnitDouble>(axis, value));
            }
            return taskSplitMeshes(allMeshes, axisSplits);
        }

        /**
         * Builds one task that replaces every given mesh either by itself or by a group of its
         * pieces, or returns null after a warning when no mesh was split. Every position applies
         * to every mesh, so a mesh that a cut misses, or would leave with fewer than three cells
         * on a side, stays whole.
         */
        public static Task taskSplitMeshes(List<Grid> allMeshes, List<Pair<Geometry.Axis, UnitDouble>> splitPlanes) {
            boolean aSplitOccurred = false;
            List<IPyroObject> meshGroups = new ArrayList(); // Unsplit meshes interspersed with new mesh groups

            // Convert splitPlanes into per-axis split position lists.
            List<UnitDouble> xSplitPos = new ArrayList();
            List<UnitDouble> ySplitPos = new ArrayList();
            List<UnitDouble> zSplitPos = new ArrayList();
            // Split positions are collected per axis; an axis without any keeps its original
            // divisions as a single piece.
            for (Pair<Geometry.Axis, UnitDouble> splitPlane : splitPlanes) {
                switch (splitPlane.v1) {
                    case X:
                        xSplitPos.add(splitPlane.v2);
                        break;
                    case Y:
                        ySplitPos.add(splitPlane.v2);
                        break;
                    case Z:
                        zSplitPos.add(splitPlane.v2);
                        break;
                }
            }

            // Ensure positions are in ascending order, as the next step depends on this.
            Collections.sort(xSplitPos);
            Collections.sort(ySplitPos);
            Collections.sort(zSplitPos);

            // Each axis yields a list of division arrays, one per piece along it, and createMeshes
            // forms every combination of them.
            for (Grid splitGrid : allMeshes) {
                List<UnitDouble[]> xDivisions = Arrays.asList(new UnitDouble[][]{splitGrid.getXDivisions()});
                if (!xSplitPos.isEmpty()) {
                    // 3 is the minimum number of cells on each side of a cut, matching the warning
                    // text below.
                    xDivisions = splitDivisions(splitGrid.getXLinePositions(), xSplitPos, 3);
                }

                List<UnitDouble[]> yDivisions = Arrays.asList(new UnitDouble[][]{splitGrid.getYDivisions()});
                if (!ySplitPos.isEmpty()) {
                    yDivisions = splitDivisions(splitGrid.getYLinePositions(), ySplitPos, 3);
                }

                List<UnitDouble[]> zDivisions = Arrays.asList(new UnitDouble[][]{splitGrid.getZDivisions()});
                if (!zSplitPos.isEmpty()) {
                    zDivisions = splitDivisions(splitGrid.getZLinePositions(), zSplitPos, 3);
                }

                List<Grid> newMeshList = createMeshes(splitGrid.getName(), splitGrid.getMinPoint(), splitGrid.getMaxPoint(),
                        xDivisions, yDivisions, zDivisions);

                assert !newMeshList.isEmpty();

                // A single piece means no cut applied, so the original mesh object is kept instead
                // of the rebuilt one.
                if (1 == newMeshList.size()) {
                    meshGroups.add(splitGrid);
                } else {
                    // The pieces go into a new group named after the original mesh, so the group
                    // takes the mesh's place.
                    GridList newMeshGroup = new GridList(splitGrid.getName());
                    newMeshGroup.addAll(newMeshList);
                    meshGroups.add(newMeshGroup);

                    aSplitOccurred = true;
                }
            }

            if (aSplitOccurred) {
                PyroMod mediator = EltaBex.getApp().getMediator();
                CompositeTask ctask = new CompositeTask(mediator);
                // Replaces all given meshes by meshGroups, which has one entry per mesh in the
                // same order, and then selects the result.
                ctask.addTask(Tasks.replace(allMeshes, meshGroups, true));
                ctask.addTask(new SelectTask(mediator, meshGroups));
                return ctask;
            }

            JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(),
                    Intl.intl("Unable to split mesh.\nEach side must have at least 3 cells."), Intl.intl("Warning"),
                    JOptionPane.WARNING_MESSAGE);
            return null;
        }

        /**
         * Get the index of the line at which to split. In the case that the split point does not lie directly on an
         * available mesh line, the nearest line of the line before and after the split point is chosen.
         *
         * @param sortedPositions line positions in ascending order
         * @param position split position
         * @return index of the line closest to the split position.
         */
        public static int getSplitIndex(UnitDouble[] sortedPositions, UnitDouble position) {
            // binarySearch relies on UnitDouble ordering and on sortedPositions being ascending;
            // an exact match returns that line's index directly.
            int index = Arrays.binarySearch(sortedPositions, position);
            if (index < 0) {
                index = -(index + 1);
                if ((0 < index && index < sortedPositions.length) && sortedPositions[index - 1].diff(position).compareTo(
                        sortedPositions[index].diff(position)) < 0) {
                    --index;
                }
            }
            return index;
        }

        private static List<UnitDouble[]> splitDivisions(UnitDouble[] linePositions, List<UnitDouble> splitPositions,
                int nMinLinesPerMesh) {
            List<UnitDouble[]> convDivisions = new ArrayList();
            UnitDouble[] nextLinePositions = linePositions;
            for (int j = 0; j < splitPositions.size(); ++j) {
                List<UnitDouble[]> linePositionPair
                        = splitLines(nextLinePositions, splitPositions.get(j), nMinLinesPerMesh);
                if (linePositionPair.size() > 1) {
                    convDivisions.add(convertPositionsToDivs(linePositionPair.get(0)));
                    nextLinePositions = linePositionPair.get(1);
                }
            }
            // The last remainder is always added, so the list holds at least one piece.
            convDivisions.add(convertPositionsToDivs(nextLinePositions));
            return convDivisions;
        }

        /**
         * Turns n line positions into n - 1 cell sizes; fewer than two lines give no divisions.
         */
        private static UnitDouble[] convertPositionsToDivs(UnitDouble[] positions) {
            if (positions.length < 2) {
                return new UnitDouble[]{};
            }
            UnitDouble[] divisions = new UnitDouble[positions.length - 1];
            for (int i = 0; i < positions.length - 1; ++i) {
                UnitDouble startPoint = positions[i];
                UnitDouble endPoint = positions[i + 1];
                divisions[i] = endPoint.sub(startPoint);
            }
            return divisions;
        }

        /**
         * Cuts at the line nearest splitPos only when at least nMinLinesPerMesh cells lie on each
         * side, and the cut line belongs to both halves. Example: 11 lines cut at index 4 give 5
         * lines (4 cells) and 7 lines (6 cells). Otherwise it returns the input as a one-element
         * list, which splitDivisions reads as no cut.
         */
        private static List<UnitDouble[]> splitLines(UnitDouble[] linePositions, UnitDouble splitPos,
                int nMinLinesPerMesh) {
            int splitIdx = getSplitIndex(linePositions, splitPos);
            if (nMinLinesPerMesh <= splitIdx
                    && splitIdx <= linePositions.length - 1 - nMinLinesPerMesh) {
                UnitDouble[] div1 = new UnitDouble[splitIdx + 1];
                UnitDouble[] div2 = new UnitDouble[linePositions.length - splitIdx];
                System.arraycopy(linePositions, 0, div1, 0, div1.length);
                System.arraycopy(linePositions, splitIdx, div2, 0, div2.length);
                return Arrays.asList(div1, div2);
            }
            return Arrays.asList(new UnitDouble[][]{linePositions});
        }

        /**
         * Lays the pieces out from minPoint with z changing fastest, each spanning the summed
         * extent of its divisions. Names get letters from 'a' in creation order, so two x-pieces
         * by two y-pieces give the suffixes -a to -d.
         */
        private static List<Grid> createMeshes(String oldMeshName, UnitPoint3D minPoint, UnitPoint3D maxPoint,
                List<UnitDouble[]> xDivisions, List<UnitDouble[]> yDivisions, List<UnitDouble[]> zDivisions) {
            int nMesh = 0;
            List<Grid> newMeshList = new ArrayList();
            UnitPoint3D curPoint = minPoint;
            for (UnitDouble[] divX : xDivisions) {
                UnitDouble lenX = ActionsMesh.getExtent(divX);
                for (UnitDouble[] divY : yDivisions) {
                    UnitDouble lenY = ActionsMesh.getExtent(divY);
                    for (UnitDouble[] divZ : zDivisions) {
                        UnitDouble lenZ = ActionsMesh.getExtent(divZ);
                        UnitPoint3D delta = new UnitPoint3D(lenX, lenY, lenZ);
                        UnitPoint3D nextPoint = curPoint.add(delta);
                        String meshSuffix = String.format("%s-%s", oldMeshName, (char) ('a' + nMesh));
                        Grid g = new Grid(meshSuffix, curPoint, nextPoint, divX, divY, divZ);
                        newMeshList.add(g);
                        ++nMesh;
                        // Moves up in z only; after the z loop, z is reset and y advances, and
                        // after the y loop, y and z are reset and x advances.
                        curPoint = new UnitPoint3D(curPoint.xu(), curPoint.yu(), curPoint.zu().add(lenZ));
                    }
                    curPoint = new UnitPoint3D(curPoint.xu(), curPoint.yu().add(lenY), minPoint.zu());
                }
                curPoint = new UnitPoint3D(curPoint.xu().add(lenX), minPoint.yu(), minPoint.zu());
            }
            return newMeshList;
        }
    }
}
