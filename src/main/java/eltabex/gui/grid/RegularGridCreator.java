/*
 * Builds a Swing panel where the user enters the cell count along X, Y and Z for a uniform mesh,
 * and keeps derived readouts in step with those fields and with the bounds held by the GridPanel:
 * a per-axis cell-size ratio label with an icon, the cell size per axis, and the cell counts for
 * this mesh and for the whole model. One listener on the three fields and on the panel's bounds
 * calls updateWarnings, which refreshes all three readouts in turn. setValues loads counts from an
 * existing Grid, or defaults for null, and records that grid so the model total does not count it
 * twice. createGrid turns the current counts into a Grid between two points, and static helpers
 * test factorability by 2, 3 and 5 and uniform spacing.
 */
package eltabex.gui.grid;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.geom.Geometry;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.theUtil;

/**
 * Grid creator that divides the mesh bounds into a uniform number of cells
 * along each axis.
 */
public class RegularGridCreator implements GridCreator {

    /**
     * Fixed-decimal formats that updateCellSz chooses from, according to how many decimals the
     * cell sizes need.
     */
    private static final DecimalFormat FMT1 = new DecimalFormat("0.0");
    private static final DecimalFormat FMT2 = new DecimalFormat("0.00");
    private static final DecimalFormat FMT3 = new DecimalFormat("0.000");
    private static final DecimalFormat FMT4 = new DecimalFormat("0.0000");

    /**
     * Ratio label icons: good for a ratio of 1.25 or less, maybe above 1.25 and below 2, bad at 2
     * or more, and none while no ratio can be computed.
     */
    private static final Icon ICON_GOOD = PyroGuiUtil.loadEltaBexIcon("good.png");
    private static final Icon ICON_MAYBE = PyroGuiUtil.loadEltaBexIcon("maybe.png");
    private static final Icon ICON_BAD = PyroGuiUtil.loadEltaBexIcon("bad.png");
    private static final Icon ICON_NONE = PyroGuiUtil.loadEltaBexIcon("none.png");

    /**
     * Gives access to the grid manager, whose flattened grid list feeds the model-wide cell count.
     */
    private PyroMod d_pyMod = EltaBex.getApp().getMediator();

    private guiLabel d_labX, d_labY, d_labZ;
    private ValueField<Integer> d_fldX, d_fldY, d_fldZ;
    private guiLabel d_labWarnRatioX, d_labWarnRatioY, d_labWarnRatioZ;
    private MultiLineLabel d_warningLabel;
    private guiLabel d_labCellsForGrid;
    private guiLabel d_labTotalCells;
    private guiLabel d_labCellSz;
    /**
     * Grid being edited, set by setValues and null for a new grid; updateTotalCells skips it by
     * identity because this grid's count comes from the fields instead.
     */
    private Grid d_currentGrid;

    private guiPanel d_panel;
    /**
     * Owner panel that supplies the per-axis bounds, the display unit and the bounds change
     * notifications.
     */
    private GridPanel d_gp;

    /**
     * Field edits and bounds changes both end in updateWarnings, so any change recomputes every
     * readout.
     */
    private class UpdateComponentsListener implements PropertyChangeListener, ItemListener {
        /** Listens to the division fields and the bounds for value changes */
        public void propertyChange(PropertyChangeEvent e) {
            updateWarnings();
        }

        public void itemStateChanged(ItemEvent e) {
            updateWarnings();
        }
    }

    /**
     * createPanel must run first because setValues writes into the fields it creates; setValues
     * already calls updateWarnings, so the last line repeats that refresh.
     */
    public RegularGridCreator(GridPanel gp) {
	d_gp = gp;
        d_panel = createPanel();
	setValues(null);
        updateWarnings();
    }

    public guiPanel getPanel() {
        return d_panel;
    }

    /** Creates the inner divisions panel */
    private guiPanel createPanel() {
        guiPanel pnl = new guiPanel();
        pnl.setLayout(new GridBagLayout());
        int y = 0;
        // The X field gets a lower range limit of 3, while Y and Z use 1.
        d_fldX = ValueFields.intFld(IntVR.above(3, true));
        d_fldY = ValueFields.intFld(IntVR.above(1, true));
        d_fldZ = ValueFields.intFld(IntVR.above(1, true));

        d_labX = new guiLabel(Intl.intl("X Cells") + ":");
        d_labWarnRatioX = mkRatioWarningLabel();
        GridBagUtil.add(pnl, d_labX, 0, y, 1, 1, 0, 0, 5, 12, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(pnl, d_fldX, 1, y, 1, 1, 0, 0, 5, 12, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(pnl, d_labWarnRatioX, 2, y, 1, 1, 0, 0, 5, 12, 0, 0, 0, GridBagConstraints.WEST);
        y++;

        d_labY = new guiLabel(Intl.intl("Y Cells") + ":");
        d_labWarnRatioY = mkRatioWarningLabel();
        GridBagUtil.add(pnl, d_labY, 0, y, 1, 1, 0, 0, 5, 12, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(pnl, d_fldY, 1, y, 1, 1, 0, 0, 5, 12, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(pnl, d_labWarnRatioY, 2, y, 1, 1, 0, 0, 5, 12, 0, 0, 0, GridBagConstraints.WEST);
        y++;

        d_labZ = new guiLabel(Intl.intl("Z Cells") + ":");
        d_labWarnRatioZ = mkRatioWarningLabel();
        GridBagUtil.add(pnl, d_labZ, 0, y, 1, 1, 0, 0, 12, 12, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(pnl, d_fldZ, 1, y, 1, 1, 0, 0, 12, 12, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(pnl, d_labWarnRatioZ, 2, y, 1, 1, 0, 0, 12, 12, 0, 0, 0, GridBagConstraints.WEST);

        // Not a warning label at all, though this is a handy place to put it at the moment.
        d_labCellSz = new guiLabel();
        // Clicking the cell size opens an editor that derives the divisions from a cell size
        d_labCellSz.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                System.out.println("Label clicked!");
                // The dialog is parented to the window that holds the label.
                Window w = SwingUtilities.getWindowAncestor(d_labCellSz);
                CellSizeEditorDlg dlg = new CellSizeEditorDlg(w);
                int r = dlg.doModal();
                // Only a result of 1 applies the size; any other result leaves the fields as they
                // were.
                if (1 == r) {
                    try {
                	// Size and bounds are both converted to the unit of the first unit-system
                	// source, so the divisions below are plain ratios.
                	Unit u = UnitSystem.getSource(0).getUnit();

                        double dSize = dlg.getSizeValue().get(u);
                        if (dSize <= 0) return; // Bad stuff.

                        // Any exception while reading bounds or converting units lands in the
                        // catch below, before any field is changed.
                        double xLen = d_gp.tryGetMaxX().sub(d_gp.tryGetMinX()).get(u);
                        double yLen = d_gp.tryGetMaxY().sub(d_gp.tryGetMinY()).get(u);
                        double zLen = d_gp.tryGetMaxZ().sub(d_gp.tryGetMinZ()).get(u);

                        // The cast truncates, so a span that is not a whole multiple of the size
                        // rounds down: a 10 m span with 0.3 m cells gives 33, and a span shorter
                        // than the size gives 0.
                        int xdivs = (int) (xLen / dSize);
                        int ydivs = (int) (yLen / dSize);
                        int zdivs = (int) (zLen / dSize);

                        d_fldX.setValue(xdivs);
                        d_fldY.setValue(ydivs);
                        d_fldZ.setValue(zdivs);

                    } catch(Exception xcp) {
                	xcp.printStackTrace();
                    }
                }
            }
        });

        // Number of cells for this grid.
        d_labCellsForGrid = new guiLabel(Intl.intl("Number of cells for %s: %d"));

        // Total sitemodel cell count (including the current grid).
        d_labTotalCells = new guiLabel(Intl.intl("Total number of cells: %d"));

        // Each ++y moves to the next row after Z, for the cell size and then the two count labels;
        // the trailing y++ leaves y on the row for the efficiency warning, and every one of these
        // rows spans 6 columns.
        GridBagUtil.add(pnl, d_labCellSz, 0, ++y, 6, 1, 0, 0, 12, 5, 0, 0, 0, GridBagConstraints.WEST);

        GridBagUtil.add(pnl, d_labCellsForGrid, 0, ++y, 6, 1, 0, 0, 12, 5, 0, 0, 0, GridBagConstraints.WEST);

        GridBagUtil.add(pnl, d_labTotalCells, 0, ++y, 6, 1, 0, 0, 12, 5, 0, 0, 0, GridBagConstraints.WEST);
        y++;

        d_warningLabel =
            new MultiLineLabel(
                    Intl.intl(
                "The number of cells is potentially inefficient. For maximum efficiency, the number should be factorable by 2, 3 and 5."));
        // Forty columns sets where the text wraps; the label starts hidden, and updateInefWarning
        // toggles it.
        d_warningLabel.setColumns(40);
        d_warningLabel.setForeground(Color.blue);

        d_warningLabel.setVisible(false);
        GridBagUtil.add(pnl, d_warningLabel, 0, y, 6, 1, 0, 0, 12, 12, 0, 0, 0, GridBagConstraints.WEST);

        GridBagUtil.addGlue(pnl);

        // One listener instance serves the three fields and the bounds.
        UpdateComponentsListener p = new UpdateComponentsListener();
        d_fldX.addValueChangeListener(p);
        d_fldY.addValueChangeListener(p);
        d_fldZ.addValueChangeListener(p);
        d_gp.addBoundsValueChangeListener(p);

        // The size is measured with the widest expected text (ratio and suggestion of 10000) and
        // applied to all three ratio labels, so the layout does not shift as their text changes.
        Dimension dMin = calcMinWarningLblSize(d_labWarnRatioX);
        d_labWarnRatioX.setPreferredSize(dMin);
        d_labWarnRatioY.setPreferredSize(dMin);
        d_labWarnRatioZ.setPreferredSize(dMin);

        return pnl;
    }

    // This is called whenever any of the grid values change.
    public void updateWarnings() {
        // Each update reads the fields and bounds again and returns early on its own when they are
        // unusable.
        updateRatioWarnings(); // triggered by dimension change
        updateCellSz(); // triggered by dimension change
        updateTotalCells(); // triggered by dimension change
    }

    private guiLabel mkRatioWarningLabel() {
        guiLabel lab = new guiLabel(Intl.intl("Cell Size Ratio: %r"));
        lab.setIcon(ICON_NONE);
        lab.setToolTipText(
                Intl.intl(
                        "<html>Ratio of this cell dimention to the shortest.<br>For best results, use cubic cells (ratio of 1.0)."));

        return lab;
    }

    /** Number of cells in the given grid. */
    private static long countCells(Grid g) {
	// The first length is widened to long, so the product is computed in long: 2000 × 2000 × 2000
	// = 8,000,000,000 would overflow int.
	return (long)g.getXDivisions().length * g.getYDivisions().length * g.getZDivisions().length;
    }
    public void updateTotalCells() {

        // Count the cells in other grids

        long lCellsOthers = 0;
        // Sums the cells of every other grid in the flattened list.
        for (Grid g : d_pyMod.getGridManager().flatten()) {
	    if (d_currentGrid == g) continue; // We're adding our cluster count later
	    lCellsOthers += countCells(g);
        }

        // Cell count for this grid, taken from the division fields.

        long numX, numY, numZ, thisGridTotalCells;

        try {
            // Empty or unparsable text and values below 1 all count as 1, so the count stays
            // positive while the user types: fields "", "40", "0" give 1 × 40 × 1 = 40.
            numX = Math.max(1, Integer.parseInt(d_fldX.getText()));
        } catch (Throwable t) {
            numX = 1;
        }

        try {
            numY = Math.max(1, Integer.parseInt(d_fldY.getText()));
        } catch (Throwable t) {
            numY = 1;
        }

        try {
            numZ = Math.max(1, Integer.parseInt(d_fldZ.getText()));
        } catch (Throwable t) {
            numZ = 1;
        }

        thisGridTotalCells = numX * numY * numZ;

        // Final tally.  Number of cells in other meshes + number of cells in this mesh
        long lCells = lCellsOthers + thisGridTotalCells;

        // The count is passed as a locale-formatted string, hence %s rather than %d
        String s = String.format(Intl.intl("Number of cells for mesh: %s"), NumberFormat
                .getNumberInstance(Locale.getDefault()).format(thisGridTotalCells));

        // Update this label.
        d_labCellsForGrid.setText(s);

        // Only update and show the total if we have multiple meshes in the simulation
        if (d_pyMod.getGridManager().flatten().size() > 1) {
            // The model total is shown only when the flattened list holds more than one grid;
            // otherwise the label is blanked.
            s =
                String.format(Intl.intl("Total number of cells in model: %s"),
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(lCells));
            d_labTotalCells.setText(s);
        }
        else {
            // Otherwise, clear the label
            d_labTotalCells.setText("");
        }
    }
    
    /** Helper for updateCellSz() */
    private boolean isSensitiveToNDigits(int nDigits, double tol, double...dd) {
	// Computes 10 to the power nDigits by repeated multiplication.
	int power = 1;
	for (int i = 0; i < nDigits; ++i)
	    power *= 10;
	
	for (double d : dd) {
	    // A value needs more than nDigits decimals when scaling it by that power leaves a fraction
	    // larger than tol: 0.125 with 2 digits gives 12.5, off by 0.5, so true, while with 3
	    // digits it gives exactly 125, so false.
	    if (tol < Math.abs(d*power - (int)Math.round(d*power)))
		return true;
	}
	return false;
    }

    /**
     * Shows bounds span divided by cell count on each axis inside HTML link markup, so the label
     * reads as a link that the click handler answers.
     */
    public void updateCellSz() {

	double sx, sy, sz;
	int divX, divY, divZ;

	try {
	    Unit u = UnitSystem.getSource(0).getUnit();
	    divX=Integer.parseInt(d_fldX.getText());
	    divY=Integer.parseInt(d_fldY.getText());
	    divZ=Integer.parseInt(d_fldZ.getText());

	    // Counts below 1, a zero or inverted span, or any exception leave the previous text on the
	    // label.
	    if (1 > divX || 1 > divY || 1 > divZ)
		return; // Can't work with these values

	    sx = d_gp.tryGetMaxX().get(u) - d_gp.tryGetMinX().get(u);
	    sy = d_gp.tryGetMaxY().get(u) - d_gp.tryGetMinY().get(u);
	    sz = d_gp.tryGetMaxZ().get(u) - d_gp.tryGetMinZ().get(u);
	    if (0 >= sx || 0 >= sy || 0 >= sz)
		return; // Can't work with these values.  

	} catch (Throwable t) {
	    return; // Just blow off stupid input values
	}

	double dSizeX = sx/divX, dSizeY = sy/divY, dSizeZ = sz/divZ;

	// Use as many decimals as the cell sizes need, up to four
	DecimalFormat df;
	// Tried from most to fewest decimals: sizes 0.5, 0.25 and 0.125 pass at 3 digits but fail at
	// 2, so FMT3 shows "0.500 x 0.250 x 0.125"; whole-number sizes fall through to FMT1, and sizes
	// needing more than three decimals are rounded to four.
	if (isSensitiveToNDigits(3, 1.0e-6, dSizeX, dSizeY, dSizeZ))
	    df = FMT4;
	else if (isSensitiveToNDigits(2, 1.0e-6, dSizeX, dSizeY, dSizeZ))
	    df = FMT3;
	else if (isSensitiveToNDigits(1, 1.0e-6, dSizeX, dSizeY, dSizeZ))
	    df = FMT2;
	else 
	    df = FMT1;

	String szOut = df.format(sx/divX) + " x " + df.format(sy/divY) + " x " + df.format(sz/divZ);

	// Make it look like a hyperlink
	String s = "<html>" + String.format(Intl.intl("Cell Size (%1$s): "), 
		d_gp.getUnit().toString()) 
		+ "<a href=\"BLAH\">" + szOut + "</a></html>";
	d_labCellSz.setText(s);
    }


    /**
     * Shows, for each axis, the ratio of its cell size to the smallest cell size.
     */
    public void updateRatioWarnings() {
	// All three labels are reset to blank text, the neutral icon and the count label's color
	// first, so an early return shows no stale ratios.
	d_labWarnRatioX.setText("");
	d_labWarnRatioY.setText("");
	d_labWarnRatioZ.setText("");
	d_labWarnRatioX.setIcon(ICON_NONE);
	d_labWarnRatioY.setIcon(ICON_NONE);
	d_labWarnRatioZ.setIcon(ICON_NONE);
	d_labWarnRatioX.setForeground(d_labTotalCells.getForeground());
	d_labWarnRatioY.setForeground(d_labTotalCells.getForeground());
        d_labWarnRatioZ.setForeground(d_labTotalCells.getForeground());

	double sx, sy, sz;	// Bounding box sizes.
	int divX, divY, divZ;
	try {
	    Unit u = UnitSystem.getSource(0).getUnit();
	    divX=Integer.parseInt(d_fldX.getText());
	    divY=Integer.parseInt(d_fldY.getText());
	    divZ=Integer.parseInt(d_fldZ.getText());

	    if (1 > divX || 1 > divY || 1 > divZ)
		return; // Can't work with these values

	    sx = d_gp.tryGetMaxX().get(u) - d_gp.tryGetMinX().get(u);
	    sy = d_gp.tryGetMaxY().get(u) - d_gp.tryGetMinY().get(u);
	    sz = d_gp.tryGetMaxZ().get(u) - d_gp.tryGetMinZ().get(u);

	    if (0 >= sx || 0 >= sy || 0 >= sz)
		return; // Can't work with these values.  

	} catch (Throwable t) {		
	    return; // Just blow off stupid input values
	}

	double dSizeX = sx/divX, dSizeY = sy/divY, dSizeZ = sz/divZ;

	// min cell size
	double d = min(dSizeX, dSizeY, dSizeZ); 

	updateRatioWarning(d_labWarnRatioX, divX, dSizeX, d);
	updateRatioWarning(d_labWarnRatioY, divY, dSizeY, d);
	updateRatioWarning(d_labWarnRatioZ, divZ, dSizeZ, d);
    }

    private static Dimension calcMinWarningLblSize(guiLabel lbl) {
	String s = lbl.getText();
	// Swaps in the widest sample text to measure it, then restores the original text.
	lbl.setText(getWarning(10000, 10000));
	Dimension d = lbl.getPreferredSize();
	lbl.setText(s);
	return d;
    }

    private static String getWarning(int cells, double ratio) {
	// %r becomes the ratio with two decimals; above 1.25 a suggested count is appended with %s
	// replaced. replaceFirst reads the pattern as a regex, and "%r" and "%s" contain no special
	// characters.
	String s = Intl.intl("Cell Size Ratio: %r").replaceFirst("%r", FMT2.format(ratio));
	if (ratio> 1.25) {
	    s += (" " + Intl.intl("(suggested cells: %s)")).replaceFirst("%s", Integer.toString(cells));
	}
	return s;
    }
    private static void updateRatioWarning(guiLabel warnLabel, int numCells, double cellSz, double minCellSz) {

	// Example: X spans 10 with 4 cells (2.5 each) and the smallest size is 1.0, so the ratio is
	// 2.5 and the suggestion is (int)(2.5 × 4) = 10, the count that would make this axis match the
	// smallest size.
	double rat  = cellSz / minCellSz;
	warnLabel.setText(getWarning((int)(rat*numCells), rat));

	// Only a bad ratio changes the text color; updateRatioWarnings resets the color before each
	// call.
	if (2 <= rat) {
	    warnLabel.setIcon(ICON_BAD);
	    warnLabel.setForeground(ORANGE_TEXT);
	} else if (1.25 < rat) {
	    warnLabel.setIcon(ICON_MAYBE);
	} else {
	    warnLabel.setIcon(ICON_GOOD);
	}
    }



    // TODO: This label needs to be made to work for other directions as well.
    private void updateInefWarning() {
        // Counts that are not factorable by 2, 3 and 5 turn the Y or Z caption blue and show the
        // shared warning; unparsable text leaves colors and visibility unchanged.
        try {
            int n2 = Integer.parseInt(d_fldY.getText());
            int n3 = Integer.parseInt(d_fldZ.getText());

            boolean b2 = !div235(n2);
            boolean b3 = !div235(n3);

            Color base = Color.BLACK;
            Color warn = Color.BLUE;

            d_labY.setForeground(b2 ? warn : base);
            d_labZ.setForeground(b3 ? warn : base);
            d_warningLabel.setVisible(b2 || b3);
        }
        catch (NumberFormatException nfx) {
        }
    }

    /**
     * Minimum over one or more values.
     */
    private double min(double d1, double... dd) {
	double d = d1;
	for (double d2 : dd)
	    d = Math.min(d, d2);
	return d;
    }


    public int getDefaultDivsX() {
        return 20;
    }

    public int getDefaultDivsY() {
        return 20;
    }

    public int getDefaultDivsZ() {
        return 6;
    }

    public String getPanelName() {
        return Intl.intl("Uniform");
    }

    /**
     * Null loads the defaults 20 × 20 × 6; otherwise each count is the length of that axis's
     * division array.
     */
    public void setValues(Grid grid) {
	d_currentGrid = grid;

	if (null != grid) {
	    d_fldX.setValue(grid.getXDivisions().length);
	    d_fldY.setValue(grid.getYDivisions().length);
	    d_fldZ.setValue(grid.getZDivisions().length);
	} else {
	    d_fldX.setValue(getDefaultDivsX());
	    d_fldY.setValue(getDefaultDivsY());
	    d_fldZ.setValue(getDefaultDivsZ());
	}

	updateWarnings();
    }

    /**
     * A Y count of exactly 2 fails, and a message is shown only when warn is set.
     */
    public boolean validateData(boolean warn, boolean forReal) {
        int nY = ((Integer) d_fldY.getValue()).intValue();
        if (2 == nY) {
            if (warn) {
                guiDialog.showInvalidEntryMessage(d_panel, Intl.intl("Invalid Y cells, must use at least 3 cells for 3-D simulations."));
            }
            return false;
        }

        return true;
    }

    /** Returns the number of x divisions for this divider. */
    public int getNumX() {
        return ((Integer) d_fldX.getValue()).intValue();
    }

    /** Returns the number of y divisions for this divider. */
    public int getNumY() {
        return ((Integer) d_fldY.getValue()).intValue();
    }

    /** Returns the number of z divisions for this divider. */
    public int getNumZ() {
        return ((Integer) d_fldZ.getValue()).intValue();
    }

    /**
     * Text color for bad ratios: Color.ORANGE darkened four times.
     */
    private static final Color ORANGE_TEXT = Color.ORANGE.darker().darker().darker().darker();

    /** Returns the grid that this tool represents. */
    public Grid createGrid(UnitPoint3D minPt, UnitPoint3D maxPt) {
	// The grid is named "Mesh" and spans the two given points with the current field counts.
	return new Grid("Mesh", minPt, maxPt, getNumX(), getNumY(), getNumZ());
    }

    /**
     * Divides out 2, 3 and 5 one factor at a time and succeeds when 2, 3 or 5 remains: 60 → 30 →
     * 15 → 5 is true, while 14 → 7 is false; 1 and anything below 1 are false.
     */
    public static boolean div235(int n2) {
	if (1 > n2)
	    return false;
	if (2 == n2 || 3 == n2 || 5 == n2)
	    return true;
	if (0 == n2 % 2)
	    return div235(n2/2);
	if (0 == n2 % 3)
	    return div235(n2/3);
	if (0 == n2 % 5)
	    return div235(n2/5);
	return false;
    }

    /**
     * Scans down from n2 inclusive and stops at 2: 7 gives 6, and n2 below 2 gives -1.
     */
    public static int getNextDiv235Down(int n2) {
	for (int n = n2; 1 < n; --n)
	    if (div235(n))
		return n;
	return -1; // none found
    }

    /**
     * Scans up from n2 inclusive: 7 gives 8, and n2 of 1 or less climbs to 2.
     */
    public static int getNextDiv235Up(int n2) {
	for (int n = n2; n < Integer.MAX_VALUE; ++n)
	    if (div235(n))
		return n;
	return -1; // none found
    }

    /**
     * Checks each axis in turn and stops at the first non-uniform one.
     */
    public static boolean isGridRegular(Grid g) {
	return isUniform(g.getXDivisions()) 
	    && isUniform(g.getYDivisions()) 
	    && isUniform(g.getZDivisions());
    }

    /**
     * Compares each division width, in Geometry.LU, with the first within
     * MeshmakerGridCreator.TOL; an empty array counts as uniform.
     */
    public static boolean isUniform(UnitDouble[] f) {
	if (0 == f.length)
	    return true;
	double d = f[0].getValue(Geometry.LU);
	for (int i = 1; i < f.length; ++i) {
	    if (!theUtil.eq(d, f[i].getValue(Geometry.LU), MeshmakerGridCreator.TOL))
		return false;
	}
	return true;
    }

    public void calcCellSizes() { }

    /**
     * Modal dialog with a single length field, preset to 0.25 m and shown in the first unit-system
     * source.
     */
    private class CellSizeEditorDlg extends guiDialog {
	private ValueField<UnitDouble> d_sizeFld;

	public CellSizeEditorDlg(Window ancestor) {
	    super(ancestor, "Set cell size", 9);
	    d_sizeFld = ValueFields.udFld(
		    new UnitDouble(0.25, SI.METER),
		    UnitSystem.getSource(0));
	    GridBagHelper h = new GridBagHelper(getDialogPane());
	    h.add(new Object[] { new guiLabel(Intl.intl("Cell Size:")), d_sizeFld });
	    h.finalizeRows();
	}

	/**
	 * Read by the click handler after doModal returns 1.
	 */
	public UnitDouble getSizeValue() {
	    return d_sizeFld.getValue();
	}
    }
}
