/*
 * Puts the table-driven non-uniform mesh editor from MeshmakerGridCreator into GridPanel as a
 * creator page. setValues writes a Grid's per-axis divisions into the table as rows of axis
 * letter, cell count and value. createGrid and validateData both call calcCellSizes first to
 * refresh d_XCells, d_YCells and d_ZCells from the table, then read those arrays. validateData
 * warns when a cell count does not factor into 2, 3 and 5, remembering counts the user has
 * accepted, and requires each axis's cell sizes to sum to the extent read from the owning
 * GridPanel.
 */
package eltabex.gui.grid;

import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Non-uniform grid creator dialog -- wrapper for MeshmakerGridCreator
 */
public class MeshmakerGridCreatorFDS extends MeshmakerGridCreator {

    // State
    private GridPanel d_gridDlg;
    private Grid d_currentGrid;
    // cell counts the user has already accepted despite the warning
    private int d_acceptX = Integer.MIN_VALUE;
    private int d_acceptY = Integer.MIN_VALUE;
    private int d_acceptZ = Integer.MIN_VALUE;

    /**
     * The panel reference is kept for bound lookups in validateData; setValues(null) starts the
     * page with an empty table.
     */
    public MeshmakerGridCreatorFDS(GridPanel dlg) {
        d_gridDlg = dlg;
        setValues(null);
    }

    public String getPanelName() {
        return Intl.intl("Non-uniform");
    }

    /**
     * Rows are written X first, then Y, then Z, using one running row index. For example, two X
     * entries and one Y entry fill rows 0–1 with X and row 2 with Y. Storing the grid does not
     * change which page is selected.
     */
    public void setValues(Grid g) {
        // Save current grid
        d_currentGrid = g;

        // Clear the table
        clearTable();

        // Get the grid's length unit
        Unit gridUnit = EltaBex.getApp().getUnitSystem().getLengthUnit();

        // Fill the table from the grid divisions
        if (g != null) {
            // Build a list of the current grid divisions for transfer
            MeshmakerEntry xEntries = buildEntryList(g.getXDivisions(), gridUnit);
            MeshmakerEntry yEntries = buildEntryList(g.getYDivisions(), gridUnit);
            MeshmakerEntry zEntries = buildEntryList(g.getZDivisions(), gridUnit);
            // Build list of entries
            int i = 0;
            // The entries form a linked list through next; a null head adds no rows for that axis.
            for (MeshmakerEntry e = xEntries; e != null; e = e.next) {
                d_table.getModel().setValueAt(new String("X"), i, 0);
                d_table.getModel().setValueAt(new Integer(e.numCells), i, 1);
                d_table.getModel().setValueAt(new Double(e.value), i, 2);
                ++i;
            }
            for (MeshmakerEntry e = yEntries; e != null; e = e.next) {
                d_table.getModel().setValueAt(new String("Y"), i, 0);
                d_table.getModel().setValueAt(new Integer(e.numCells), i, 1);
                d_table.getModel().setValueAt(new Double(e.value), i, 2);
                ++i;
            }
            for (MeshmakerEntry e = zEntries; e != null; e = e.next) {
                d_table.getModel().setValueAt(new String("Z"), i, 0);
                d_table.getModel().setValueAt(new Integer(e.numCells), i, 1);
                d_table.getModel().setValueAt(new Double(e.value), i, 2);
                ++i;
            }
        }
    }

    /**
     * The cell arrays are refreshed from the table before use; every size is tagged with the
     * application length unit, and the bounds come from the caller.
     */
    public Grid createGrid(UnitPoint3D min, UnitPoint3D max) {
        // Calculate cell sizes
        calcCellSizes();

        // Get the grid's length unit
        Unit gridUnit = EltaBex.getApp().getUnitSystem().getLengthUnit();

        // Build the cells
        UnitDouble [] xCells = new UnitDouble[d_XCells.length];
        UnitDouble [] yCells = new UnitDouble[d_YCells.length];
        UnitDouble [] zCells = new UnitDouble[d_ZCells.length];
        {
            for (int i = 0; i < xCells.length; ++i)
                xCells[i] = new UnitDouble(d_XCells[i],gridUnit);
            for (int i = 0; i < yCells.length; ++i)
                yCells[i] = new UnitDouble(d_YCells[i],gridUnit);
            for (int i = 0; i < zCells.length; ++i)
                zCells[i] = new UnitDouble(d_ZCells[i],gridUnit);
        }

        // Create the grid
        return new Grid("Mesh",min,max,xCells,yCells,zCells);
    }

    /**
     * The superclass's checks run before calcCellSizes, then cell-count checks run per axis, then
     * the sum checks.
     */
    public boolean validateData(boolean warn, boolean focus) {
        if (! super.validateData(warn,focus))
            return false;

        // Calculate cell sizes based on current entries
        calcCellSizes();

        // Note parent window
        Window parent = SwingUtilities.getWindowAncestor(getPanel());

        // Ensure number of cells in either dim is optimal
        // [An accepted count is not warned about again.]
        if (d_XCells.length != d_acceptX && ! RegularGridCreator.div235(d_XCells.length)) {
            // In silent mode, a count that has not been accepted fails at once, because no dialog
            // can ask the user.
            if (! warn)
                return false;
            // OK records the count, so the same count passes without asking next time. For
            // example, after 7 X cells are accepted, 7 passes silently, but a change to 11 asks
            // again.
            if (JOptionPane.showConfirmDialog(
                parent,
                Intl.intl("The number of cells in the x direction is potentially inefficient: ")
                    +d_XCells.length+"\n"
                    +Intl.intl("The number must be factorable by 2, 3 and 5.")+"\n"
                    +"Valid totals include "+RegularGridCreator.getNextDiv235Down(d_XCells.length)
                    +" and "+RegularGridCreator.getNextDiv235Up(d_XCells.length)+".\n"
                    +Intl.intl("Press OK to ignore this warning."),
                Intl.intl("Invalid Cell Count"),
                JOptionPane.OK_CANCEL_OPTION
            ) != JOptionPane.OK_OPTION) {
                // Cancel clears any earlier acceptance, so the next validation asks again even for
                // the same count.
                d_acceptX = Integer.MIN_VALUE;
                return false;
            }
            d_acceptX = d_XCells.length;
        }
        // Same rule as X, using d_acceptY.
        if (d_YCells.length != d_acceptY && ! RegularGridCreator.div235(d_YCells.length)) {
            if (! warn)
                return false;
            if (JOptionPane.showConfirmDialog(
                parent,
                Intl.intl("The number of cells in the y direction is potentially inefficient: ")
                    +d_YCells.length+"\n"
                    +Intl.intl("The number must be factorable by 2, 3 and 5.")+"\n"
                    +"Valid totals include "+RegularGridCreator.getNextDiv235Down(d_YCells.length)
                    +" and "+RegularGridCreator.getNextDiv235Up(d_YCells.length)+".\n"
                    +Intl.intl("Press OK to ignore this warning."),
                Intl.intl("Invalid Cell Count"),
                JOptionPane.OK_CANCEL_OPTION
            ) != JOptionPane.OK_OPTION) {
                d_acceptY = Integer.MIN_VALUE;
                return false;
            }
            d_acceptY = d_YCells.length;
        }
        // Written differently from X and Y but with the same outcome: with warn, OK accepts the
        // count and Cancel fails; without warn, the check after the dialog block fails.
        if (d_ZCells.length != d_acceptZ && ! RegularGridCreator.div235(d_ZCells.length)) {
            if (warn) {
                if (JOptionPane.showConfirmDialog(
                    parent,
                    Intl.intl("The number of cells in the z direction is potentially inefficient: ")
                        +d_ZCells.length+"\n"
                        +Intl.intl("The number must be factorable by 2, 3 and 5.")+"\n"
                        +"Valid totals include "+RegularGridCreator.getNextDiv235Down(d_ZCells.length)
                        +" and "+RegularGridCreator.getNextDiv235Up(d_ZCells.length)+".\n"
                        +Intl.intl("Press OK to ignore this warning."),
                    Intl.intl("Invalid Cell Count"),
                    JOptionPane.OK_CANCEL_OPTION
               ) != JOptionPane.OK_OPTION) {
                    d_acceptZ = Integer.MIN_VALUE;
                    return false;
               }
                d_acceptZ = d_ZCells.length;
           }
           if (! warn)
               return false;
        }

        // Ensure that cells add to grid lengths
        {
            // Extents and cell sums are compared as plain doubles in the source-0 unit, the unit
            // getMin and getMax are read in here.
            Unit u = UnitSystem.getSource(0).getUnit();

            double sum;

            // For example, bounds 0 to 2 with four cells of 0.5 sum to 2.0 and pass; three cells
            // of 0.5 sum to 1.5, fail, and report X.
            double len = d_gridDlg.getMax(GridPanel.X).get(u) - d_gridDlg.getMin(GridPanel.X).get(u);

            sum = 0.0;
            for (int i = 0; i < d_XCells.length; ++i)
                sum += d_XCells[i];
            // TOL is converted from Geometry.LU into u once and reused for the Y and Z checks.
            double tol = UnitDouble.convert(TOL,Geometry.LU,u);
            if (Math.abs(sum - len) > tol) {
                if (warn) showDimensionError("X",sum,len,tol);
                return false;
            }

            len = d_gridDlg.getMax(GridPanel.Y).get(u) - d_gridDlg.getMin(GridPanel.Y).get(u);

            sum = 0.0;
            for (int i = 0; i < d_YCells.length; ++i)
                sum += d_YCells[i];
            if (Math.abs(sum - len) > tol) {
                if (warn) showDimensionError("Y",sum,len,tol);
                return false;
            }

            len = d_gridDlg.getMax(GridPanel.Z).get(u) - d_gridDlg.getMin(GridPanel.Z).get(u);

            sum = 0.0;
            for (int i = 0; i < d_ZCells.length; ++i)
                sum += d_ZCells[i];
            if (Math.abs(sum - len) > tol) {
                if (warn) showDimensionError("Z",sum,len,tol);
                return false;
            }
        }

        // Ok
        return true;
    }

}
