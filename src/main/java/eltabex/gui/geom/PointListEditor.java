/*
 * A Swing panel that edits a list of 3D points as a three-column X/Y/Z table, where each cell
 * holds a UnitDouble. load converts coordinates from the geometry unit Geometry.LU into the
 * application's current length unit, and save converts them back. When saving, validateData finds
 * points that repeat the row directly before them, and also a closing point when wrapping is on,
 * then asks the user whether to delete those rows. markRows highlights rows by replacing the table
 * selection.
 */
package eltabex.gui.geom;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.geom.Geometry;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;

/**
 * Point list editor control. Loads/saves a point list and offers to remove
 * duplicate points on validation. Allows direct manipulation of point data.
 */
public class PointListEditor extends guiPanel
{
    private final guiDefaultTableModel d_model;
    private final guiTable d_table;
    /**
     * When true the list is treated as a closed loop, so a last point equal to the first counts as
     * a duplicate.
     */
    private final boolean d_autoWrap;

    public PointListEditor(boolean autoWrap)
    {
        super(new GridBagLayout());
        d_autoWrap = autoWrap;

        // All three columns hold UnitDouble values and share one cell editor, which works in the
        // application's current length unit.
        Class<?>[] cols = new Class<?>[] {
          UnitDouble.class, UnitDouble.class, UnitDouble.class                               };

        String[] names = new String[] {
          Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z")                                     };

        guiTableEditor tableEditor = new guiTableEditor(
          guiTableUtil.fixedColumnTable(names, cols), 30);
        d_table = tableEditor.getTable();

        guiTable.UnitDoubleEditor ud = new guiTable.UnitDoubleEditor(
                                  EltaBex.getApp().getUnitSystem().getLengthUnit());

        d_table.getColumnModel().getColumn(0).setCellEditor(ud);
        d_table.getColumnModel().getColumn(1).setCellEditor(ud);
        d_table.getColumnModel().getColumn(2).setCellEditor(ud);

        d_table.setPreferredScrollableViewportSize(new Dimension(200, 100));

        d_table.setNullValuesAllowed(false);

        // The cast assumes the table built by guiTableUtil.fixedColumnTable uses a
        // guiDefaultTableModel; any other model would throw ClassCastException here.
        d_model = (guiDefaultTableModel) d_table.getModel();

        GridBagUtil.add(
          this,
          new guiLabel(Intl.intl("Points:")),
          0,
          0,
          1,
          1,
          0,
          0,
          0,
          12,
          0,
          0.0,
          0.0,
          GridBagConstraints.NORTHWEST);
        GridBagUtil.add(
          this,
          tableEditor,
          1,
          0,
          1,
          1,
          0,
          0,
          0,
          0,
          1,
          1.0,
          1.0,
          GridBagConstraints.NORTHWEST);
    }

    /**
     * Indicates the given rows of the point table should be marked as errors.
     */
    public void markRows(int... rows)
    {
        // An empty argument leaves the current selection untouched; otherwise the selection is
        // replaced by exactly the given rows, for example markRows(2, 5) selects rows 2 and 5
        // only.
        if ( rows.length > 0 ) {
            d_table.getSelectionModel().clearSelection();
            for ( int r : rows ) {
                d_table.getSelectionModel().addSelectionInterval(r, r);
            }
        }
    }

    /**
     * Retrieves amount of currently-populated points.
     */
    public int getNumPoints()
    {
        return d_model.getRowCount();
    }

    /**
     * Load the given points into the point table.
     */
    public void load(Collection<Point3d> pts)
    {
        Unit lu = EltaBex.getApp().getUnitSystem().getLengthUnit();
        // The model is resized to the collection size first, so every row index written below
        // exists and rows from an earlier load do not remain.
        d_model.setNumRows(pts.size());

        int row = 0;
        for ( Point3d p : pts ) {
            // Each coordinate is converted from Geometry.LU into the display unit lu, so the table
            // always shows the user's unit.
            d_model.setValueAt(UnitDouble.from(p.x, Geometry.LU, lu), row, 0);
            d_model.setValueAt(UnitDouble.from(p.y, Geometry.LU, lu), row, 1);
            d_model.setValueAt(UnitDouble.from(p.z, Geometry.LU, lu), row, 2);
            row++;
        }
    }

    /**
     * Validate the current data in the panel. Shows offending data being changed.
     */
    @Override
    public boolean validateData(boolean doPopup, boolean saving)
    {
        // The base validation runs first, and a failure there skips the duplicate prompt entirely.
        if ( !super.validateData(doPopup, saving) ) {
            return false;
        }

        // check for duplicate points
        if ( saving ) {
            List<Integer> dupes = new ArrayList<Integer>();
            Point3d first = null;
            Point3d lastPt = null;
            for ( int i = 0; i < d_model.getRowCount(); i++ ) {
                UnitDouble xval = (UnitDouble) d_model.getValueAt(i, 0);
                UnitDouble yval = (UnitDouble) d_model.getValueAt(i, 1);
                UnitDouble zval = (UnitDouble) d_model.getValueAt(i, 2);
                // The assert assumes every cell is filled; with assertions disabled, an empty cell
                // would fail at getValue below.
                assert xval != null && yval != null && zval != null;
                // Values are converted back to Geometry.LU, and Point3d.equals compares exactly,
                // so points that differ only by rounding are not duplicates.
                Point3d pt = new Point3d(
                  xval.getValue(Geometry.LU),
                  yval.getValue(Geometry.LU),
                  zval.getValue(Geometry.LU));

                if ( first == null ) {
                    first = pt;
                }

                // On the first row lastPt is null, and Tuple3d.equals returns false for null, so
                // row 0 is never a consecutive duplicate.
                if ( pt.equals(lastPt) ) {
                    dupes.add(i);
                }

                lastPt = pt;
            }

            // A single-row table matches here as well, because first and lastPt are the same
            // point, so that lone row is offered for removal.
            if (
                d_autoWrap
                && lastPt != null
                && lastPt.equals(first) ) {
                int lastRow = d_model.getRowCount() - 1;
                // This guard keeps the last row from being listed twice when it was already a
                // consecutive duplicate.
                if ( !dupes.contains(lastRow) ) {
                    dupes.add(lastRow);
                }
            }

            // YES deletes the rows and NO keeps them; both let validation pass. Cancel or closing
            // the dialog returns false.
            if ( !dupes.isEmpty() ) {
                int ret = JOptionPane.showConfirmDialog(
                            SwingUtilities.getWindowAncestor(this),
                            Intl.intl("Points table contains duplicate entries. Would you like to remove the duplicates?"),
                            Intl.intl("Duplicate Points"),
                            JOptionPane.YES_NO_CANCEL_OPTION);
                if ( ret == JOptionPane.YES_OPTION ) {
                    // dupes is in ascending order, so deleting from the end keeps the earlier
                    // indexes valid; for [2, 5], row 5 goes before row 2.
                    for ( int i = dupes.size() - 1; i >= 0; i-- ) {
                        d_model.removeRow(dupes.get(i));
                    }
                } else if ( ret != JOptionPane.NO_OPTION ) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Retrieve the points from the point table. Returns <code>null</code> if any cell is empty.
     */
    public List<Point3d> save()
    {
        // Rows are read in table order and converted to Geometry.LU. One empty cell discards all
        // collected points, and an empty table yields an empty list.
        List<Point3d> ret = new ArrayList<Point3d>();
        for ( int i = 0; i < d_model.getRowCount(); i++ ) {
            UnitDouble xval = (UnitDouble) d_model.getValueAt(i, 0);
            UnitDouble yval = (UnitDouble) d_model.getValueAt(i, 1);
            UnitDouble zval = (UnitDouble) d_model.getValueAt(i, 2);

            if ( xval == null || yval == null || zval == null ) {
                return null;
            }

            ret.add(new Point3d(
                      xval.getValue(Geometry.LU),
                      yval.getValue(Geometry.LU),
                      zval.getValue(Geometry.LU)));
        }
        return ret;
    }
}
