/*
 * Writes one MESH record per grid. For any axis whose cell widths are not uniform, it also writes
 * TRNX, TRNY or TRNZ records that map uniform cell positions to real coordinates. d_gridIx counts
 * the grids this instance has already rendered and supplies the 1-based MESH_NUMBER, so render
 * must be called in the same order as the MESH records are written.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.gui.grid.RegularGridCreator;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

public class GridRenderer extends AFDS6Renderer {
    /**
     * Zero-based index of the grid being rendered; it is incremented only after all of that grid's
     * records are written.
     */
    private int d_gridIx = 0;

    public void getPyroTypes(Set<Class<? extends IPyroObject>> set) {
        set.add(Grid.class);
    }

    public boolean render(IFDSRecordRenderer recordRenderer, IPyroObject item) {
        Grid grid = (Grid)item;

        writeMeshRecord(recordRenderer, grid);

        if (!RegularGridCreator.isUniform(grid.getXDivisions()))
            writeTRNRecords(recordRenderer, grid, "TRNX", grid.getMinPoint().xu(), grid.getMaxPoint().xu(), grid.getXDivisions());

        if (!RegularGridCreator.isUniform(grid.getYDivisions()))
            writeTRNRecords(recordRenderer, grid, "TRNY", grid.getMinPoint().yu(), grid.getMaxPoint().yu(), grid.getYDivisions());

        if (!RegularGridCreator.isUniform(grid.getZDivisions()))
            writeTRNRecords(recordRenderer, grid, "TRNZ", grid.getMinPoint().zu(), grid.getMaxPoint().zu(), grid.getZDivisions());

        d_gridIx++;
        return true;
    }

    private void writeMeshRecord(IFDSRecordRenderer recordRenderer, Grid grid) {
        FDSRenderRecord gridRecord = FDS6Const.newRenderRecord("MESH");
        gridRecord.setValue("ID", grid.getName());
        gridRecord.setValue("FYI", grid.getFYI(), false);
        renderColor(gridRecord, true, grid.getColor(), "RGB", "COLOR", null);
        // IJK is the number of cells along each axis, taken from the lengths of the division
        // arrays.
        gridRecord.setValue("IJK", new FDSArray(grid.getXDivisions().length, grid.getYDivisions().length, grid.getZDivisions().length));
        renderXB(gridRecord, "XB", grid.getMinPoint(), grid.getMaxPoint());

        // Evacuation fields are written only for evacuation grids.
        if (grid.getEvacuation()) {
            gridRecord.setValue("EVACUATION", grid.getEvacuation());
            gridRecord.setValue("EVAC_HUMANS", grid.getEvacHumans(), false);
            gridRecord.setValue("EVAC_Z_OFFSET", grid.getEvacZOffset(), true);
        }

        renderCustomFDSProps(gridRecord, grid);

        recordRenderer.render(gridRecord, grid);
    }

    private void writeTRNRecords(IFDSRecordRenderer recordRenderer, Grid grid, String trnChar, UnitDouble minP, UnitDouble maxP, UnitDouble[] divs) {
        if (divs.length <= 0) return;

        double[] vals = new double[divs.length];
        Unit lengthUnit = SIUS.getInstance().getLengthUnit();
        for (int i = 0; i < divs.length; i++) {
            vals[i] = divs[i].getValue(lengthUnit);
        }

        double pc = minP.getValue(lengthUnit);
        // This is the width each cell would have if the axis were uniform. cc advances by
        // multiples of it, while pc advances by the real widths.
        double equalCellSize = (maxP.getValue(lengthUnit) - pc) / (double)vals.length;
        double cc = pc;
        int numEqualWidthCells = 1;
        double lastWidth = vals[0];
        pc += lastWidth;
        // A record is written where a run of equal widths ends, pairing that boundary's uniform
        // position cc with its real position pc. For example, min 0, max 3 and widths 0.5, 0.5,
        // 2.0 give an equal size of 1.0; at i = 2, cc = 2 and pc = 1.0, so one record CC=2, PC=1.0
        // is written. The end of the final run is the grid maximum and is not written. Widths are
        // compared for exact equality.
        for (int i = 1; i < vals.length; i++) {
            if (vals[i] == lastWidth) {
                numEqualWidthCells++;
            } else {
                cc += equalCellSize * numEqualWidthCells;
                FDSRenderRecord record = FDS6Const.newRenderRecord(trnChar);
                record.setComment(grid.getName());
                record.setValue("CC", new UnitDouble(cc, lengthUnit));
                record.setValue("PC", new UnitDouble(pc, lengthUnit));
                record.setValue("MESH_NUMBER", d_gridIx + 1);
                recordRenderer.render(record, grid);

                numEqualWidthCells = 1;
                lastWidth = vals[i];
            }

            pc += vals[i];
        }
    }
}
