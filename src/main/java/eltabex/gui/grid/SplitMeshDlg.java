/*
 * Dialog that lets the user pick an axis and a coordinate near which to split a mesh, shown above
 * a disabled editor that displays the mesh's bounding box; callers read the choice through getAxis
 * and getValue. Also holds a static significant-figure rounding helper.
 */
package eltabex.gui.grid;

import java.awt.Window;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.gui.geom.AABoxGeomEditor;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;

public class SplitMeshDlg extends guiDialog {
    private guiComboBox<Geometry.Axis> d_cbAxis;
    private ValueField<UnitDouble> d_value;

    public SplitMeshDlg(Window w, UnitSystem unitSys, AABox bounds) {
	super(w, Intl.intl("Split Mesh"), 9);
	d_cbAxis = new guiComboBox<Geometry.Axis>(Geometry.Axis.values());
	d_value = ValueFields.udFld(UnitSystem.getSource(0));

	// Read-only display of the mesh bounds
	AABoxGeomEditor editor = new AABoxGeomEditor(false, true);
	editor.setEnabled(false);
	editor.load(new AABoxGeom(bounds));

	GridBagHelper h = new GridBagHelper(getDialogPane());
	h.addRow(new Object[] {
		Intl.intl("Split Near:"),
		d_cbAxis,
		"=",
		d_value
	});
	h.addFilledRow(new TitleSeparator(Intl.intl("Bounding Box")));
	h.addFilledRow(editor);
    }

    public Geometry.Axis getAxis() {
	return (Geometry.Axis) d_cbAxis.getSelectedItem();
    }

    public UnitDouble getValue() {
	return d_value.getValue();
    }

    /**
     * Scales the number so its n-th significant digit lands in the units place, rounds, then
     * scales back: 0.012345 with n = 2 has ceil(log10) = -1, power 3, 12.345 rounds to 12, giving
     * 0.012. Zero returns at once because log10(0) is negative infinity.
     */
    public static double roundToSignificantFigures(double num, int n) {
	if(num == 0) {
	    return 0;
	}

	double d = Math.ceil(Math.log10(num < 0 ? -num : num));
	int power = n - (int) d;

	double magnitude = Math.pow(10, power);
	double shifted = Math.round(num * magnitude);
	return shifted / magnitude;
    }

}
