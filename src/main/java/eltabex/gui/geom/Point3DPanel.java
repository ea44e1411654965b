/*
 * Provides three length fields for an x, y, z location, optionally preceded by a caption label,
 * which can be laid out either in this panel or in another grid. The fields may be blank: load
 * with null clears them, save returns null if any field is blank, and validateData rejects blanks
 * unless the panel was built to allow them. Each field takes its unit from the unit-system source
 * chosen by inst.
 */
package eltabex.gui.geom;

import java.awt.GridBagLayout;

import eltabex.Intl;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 *  Convenience class for displaying x,y,z, location data in a panel.
 */
public class Point3DPanel extends guiPanel {

    private final guiLabel d_locLabel;
    private final ValueField<UnitDouble> d_xLoc;
    private final ValueField<UnitDouble> d_yLoc;
    private final ValueField<UnitDouble> d_zLoc;
    /**
     * When false, validateData fails on any blank field; save still returns null for blanks either
     * way.
     */
    private boolean d_emptyAllowed;

    public Point3DPanel(String caption) {
        this(caption, false);
    }

    public Point3DPanel(String caption, boolean emptyAllowed) {
        this(caption, emptyAllowed, 0);
    }

    /**
     * Constructs an x,y,z location panel with the specified label text.
     * Supply a null caption to omit the label.
     */
    public Point3DPanel(String caption, boolean emptyAllowed, int inst) {
        setLayout(new GridBagLayout());

        // A null caption leaves this null, and addToPanel(panel, x, y) then starts the X label one
        // column earlier.
        d_locLabel = (caption != null)? new guiLabel(caption) : null;
        d_xLoc = newField(0, inst);
        d_yLoc = newField(0, inst);
        d_zLoc = newField(0, inst);

        d_emptyAllowed = emptyAllowed;

        // The components start out in this panel; a later addToPanel call on another container
        // moves them there, because a Swing component has only one parent.
        addToPanel(this, 0, 0);
    }

    /**
     * Makes a field that starts at defaultVal in the source's current unit. Blanks are allowed at
     * the field level so that emptiness is decided by validateData and save.
     */
    private static ValueField<UnitDouble> newField(final double defaultVal, final int inst) {
        final IUnitSrc src = UnitSystem.getSource(inst);
        ValueField<UnitDouble> vfld = ValueFields.udFld(new UnitDouble(defaultVal, src.getUnit()), src);
        vfld.setNullAllowed(true);
        vfld.setColumns(8);
        return vfld;
    }

    /**
     *  Adds the form's components to the specified panel.
     */
    public void addToPanel(guiPanel panel, int x, int y) {
        guiLabel label1 = new guiLabel(Intl.intl("X") + ":");
        guiLabel label2 = new guiLabel(Intl.intl("Y") + ":");
        guiLabel label3 = new guiLabel(Intl.intl("Z") + ":");

        // Lays everything on row y starting at column x. With a caption and x = 0, the X field
        // lands in column 2 and the Z field in column 6; without a caption they move to columns 1
        // and 5.
        int r = y;
        int c = x;
        if (d_locLabel != null) {
          GridBagUtil.add(panel, d_locLabel, c++, r,
                  1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
        }
        GridBagUtil.add(panel, label1, c++, r,
                1, 1, 0, 0, 3, 12, 0, 0.0, 0.0, 17);
        GridBagUtil.add(panel, d_xLoc, c++, r,
                1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
        GridBagUtil.add(panel, label2, c++, r,
                1, 1, 0, 0, 3, 12, 0, 0.0, 0.0, 17);
        GridBagUtil.add(panel, d_yLoc, c++, r,
                1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
        GridBagUtil.add(panel, label3, c++, r,
                1, 1, 0, 0, 3, 12, 0, 0.0, 0.0, 17);
        GridBagUtil.add(panel, d_zLoc, c++, r,
                1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, 17);
    }

    /**
     *  Adds the form's components to the specified panel.
     */
    public void addToPanel(GridBagHelper ch) {
        // Hands the same components to one GridBagHelper row, with localized axis labels.
        ch.addRow(
                d_locLabel,
                Intl.intl("X:"), d_xLoc,
                Intl.intl("Y:"), d_yLoc,
                Intl.intl("Z:"), d_zLoc);
    }

    /**
     *  Loads the given location into the fields; null clears them.
     */
    public void load(UnitPoint3D loc) {
        if (loc == null) {
            d_xLoc.setValue(null);
            d_yLoc.setValue(null);
            d_zLoc.setValue(null);
        } else {
          d_xLoc.setValue(loc.xu());
          d_yLoc.setValue(loc.yu());
          d_zLoc.setValue(loc.zu());
        }
    }

    public UnitDouble x() {
        return d_xLoc.getValue();
    }

    public UnitDouble y() {
        return d_yLoc.getValue();
    }

    public UnitDouble z() {
        return d_zLoc.getValue();
    }

    public void setX(UnitDouble val) {
        d_xLoc.setValue(val);
    }

    public void setY(UnitDouble val) {
        d_yLoc.setValue(val);
    }

    public void setZ(UnitDouble val) {
        d_zLoc.setValue(val);
    }

    @Override
    public boolean validateData(boolean showErrors, boolean showAll) {
        if (!super.validateData(showErrors, showAll)) return false;

        if (!d_emptyAllowed) {
            // A blank in any one of the three fields fails the whole location.
            if (d_xLoc.isEmpty() || d_yLoc.isEmpty() || d_zLoc.isEmpty()) {
                if (showErrors) {
                    guiDialog.showInvalidEntryMessage(this,
                            Intl.intl("Error: Empty value field detected."));
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the entered location, or null if any field is empty.
     */
    public UnitPoint3D save() {
        // All three coordinates must be present to make a point; a partial entry yields null
        // rather than a point with missing parts.
        if (d_xLoc.isEmpty() || d_yLoc.isEmpty() || d_zLoc.isEmpty()) return null;
        return new UnitPoint3D(d_xLoc.getValue(), d_yLoc.getValue(), d_zLoc.getValue());
    }

    /**
     * Locks or unlocks only the three value fields; the labels are not changed.
     */
    public void setEditable(boolean editable) {
        d_xLoc.setEditable(editable);
        d_yLoc.setEditable(editable);
        d_zLoc.setEditable(editable);
    }
}
