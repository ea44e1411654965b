/*
 * Presents a dialog where a plane is edited in one of three forms: an axis-aligned plane, a point
 * plus a normal, or the coefficients of ax + by + cz + d = 0. Each form is an editor panel that
 * also serves as a combo-box item and as a card in a CardLayout. Choosing an item in the combo box
 * shows the card with the same label. load gives the plane to every editor and selects the one
 * whose type matches, so the point-normal and equation forms are prefilled from plane.get() even
 * when another form is selected. save asks only the selected editor to build a plane, and lengths
 * pass through Geometry.LU on the way in and out.
 */
package eltabex.gui.geom;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.geom.plane.AAPlane;
import eltabex.domain.geom.plane.EuclideanPlane;
import eltabex.domain.geom.plane.IPlane;
import eltabex.domain.geom.plane.PointNormalPlane;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypeFilter;

/**
 * This is a dialog that allows you to specify a plane.
 */
public class PlaneDialog extends guiDialog {
    /**
     * Holds the editor objects themselves; the combo box shows each one's toString, which is also
     * its card name.
     */
    private final guiComboBox<IEditor<? extends IPlane>> d_editorCB;
    /**
     * Switches the visible editor; the constructor's listener uses it to show cards by name.
     */
    private final CardLayout d_cards;
    
    public PlaneDialog(Window win) {
        super(win, Intl.intl("Edit Plane"), 9);
        
        List<? extends IEditor<? extends IPlane>> items =
                Arrays.asList(
                        new AAEditor(),
                        new PointNormalEditor(),
                        new EuclideanEditor());
        d_editorCB = new guiComboBox<IEditor<? extends IPlane>>(items);
        
        d_cards = new CardLayout();
        guiPanel cards = new guiPanel(d_cards);
        // Cards are keyed by toString, so each editor's label must be distinct, or show would
        // reach only one of the editors sharing a name.
        for (IEditor<?> editor : items) {
            cards.add(editor.getComponent(), editor.toString());
        }
        
        d_editorCB.addItemListener(en -> {
            // A selection change also fires a DESELECTED event for the item being left; acting
            // only on SELECTED keeps the card in step with the new item.
            if (en.getStateChange() != ItemEvent.SELECTED) return;
            IEditor<?> editor =(IEditor<?>) en.getItem();
            d_cards.show(cards, editor.toString());
        });
        
        GridBagHelper ch = new GridBagHelper(getDialogPane());
        ch.addRow(Intl.intl("Plane type:"), d_editorCB);
        ch.addFilledRow(new JSeparator());
        ch.indent();
        
        ch.addFilledRow(cards);
        ch.finalizeRows();
    }
    
    /**
     * Every editor loads the plane, not just the matching one, so switching the combo box
     * afterwards shows the same plane in another form wherever that editor can convert it.
     */
    public void load(IPlane plane) {
        for (IEditor<? extends IPlane> editor : d_editorCB.getAllItems()) {
            @SuppressWarnings("unchecked")
            IEditor<IPlane> e = (IEditor<IPlane>) editor;
            e.load(plane);
            // If no filter matches, the previous selection stays; if more than one did, the last
            // one in list order would win.
            if (e.getFilter().test(plane)) d_editorCB.setSelectedItem(e);
        }
    }
    
    /**
     * Builds a new plane from the visible editor's fields only, and hidden editors are ignored.
     * Field checks such as a zero normal live in validateData, which this method does not call.
     */
    public IPlane save() {
        IEditor<? extends IPlane> curItem = d_editorCB.getSelectedItem();
        return curItem.save();
    }
    
    /**
     * One plane form: getFilter tells which IPlane objects it represents directly, load fills its
     * fields from a plane, and save builds a plane of type T from the fields.
     */
    private static interface IEditor<T extends IPlane> {
        Predicate<IPlane> getFilter();
        JComponent getComponent();
        void load(IPlane plane);
        T save();
    }
    
    /**
     * Shared base in which the editor is its own Swing panel and the filter is built from the
     * concrete plane class given to the constructor.
     */
    private static abstract class AEditor<T extends IPlane> extends guiPanel
            implements IEditor<T> {
        private final Class<T> d_clazz;
        public AEditor(Class<T> clazz) {
            d_clazz = clazz;
        }
        @Override
        public Predicate<IPlane> getFilter() {
            // A new TypeFilter over the stored class is made on each call; the dialog's load uses
            // it to pick which editor to select.
            return new TypeFilter(d_clazz);
        }
        @Override
        public JComponent getComponent() {
            return this;
        }
    }
    
    /**
     * Edits a plane fixed on one axis at a given length, with a sign that chooses which way its
     * normal points.
     */
    private static class AAEditor extends AEditor<AAPlane> {
        private final guiComboBox<AAPlane.Axis> d_axis;
        private final ValueField<UnitDouble> d_val;
        /**
         * True stands for a positive normal along the chosen axis, false for a negative one.
         */
        private final guiComboBox<Boolean> d_dirCB;
        
        public AAEditor() {
            super(AAPlane.class);
            d_axis = new guiComboBox<AAPlane.Axis>(AAPlane.Axis.values());
            d_val = ValueFields.udFld(UnitSystem.getSource(0));
            
            d_dirCB = new guiComboBox<Boolean>(new Boolean[] { true, false});
            d_dirCB.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list,
                        Object value, int index, boolean isSelected,
                        boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index,
                            isSelected, cellHasFocus);
                    // Renders the Boolean as a sign joined to the current axis: if the axis item
                    // prints as X, true shows +X and false shows -X.
                    char sign = (Boolean) value ? '+' : '-';
                    setText(String.format("%c%s", sign, d_axis.getSelectedItem()));
                    return this;
                }
            });
            // The direction labels embed the axis, so the direction combo is repainted whenever
            // the axis changes; otherwise it would keep showing the old axis.
            d_axis.addItemListener(en -> d_dirCB.repaint());
            
            GridBagHelper ch = new GridBagHelper(this);
            guiPanel row = new guiPanel(
                    new FlowLayout(FlowLayout.LEFT, ch.d_colSpace, 0));
            row.add(d_axis);
            row.add(new guiLabel("="));
            row.add(d_val);
            ch.addRow(row, 0);
            ch.addRow(Intl.intl("Normal:"), d_dirCB, 0);
        
            ch.finalizeRows();
        }
        
        @Override
        public void load(IPlane plane) {
            // Other plane types are not converted, and the fields keep whatever they held before,
            // since a general plane need not lie on an axis.
            if (plane instanceof AAPlane) {
                AAPlane aa = (AAPlane) plane;
                d_axis.setSelectedItem(aa.axis);
                // The stored value is a plain double in Geometry.LU, wrapped so that the field can
                // show it in its own unit.
                d_val.setValue(new UnitDouble(aa.val, Geometry.LU));
                d_dirCB.setSelectedItem(aa.pnormal);
            }
        }
        
        @Override
        public AAPlane save() {
            // The value is converted back to Geometry.LU before the plane is built, matching the
            // unit that load assumes.
            return new AAPlane(d_axis.getSelectedItem(),
                    d_val.getValue().get(Geometry.LU),
                    d_dirCB.getSelectedItem());
        }
        
        @Override
        public String toString() {
            return Intl.intl("Axis-aligned");
        }
    }
    
    /**
     * Edits a plane as a point on it plus a normal vector; the point has length units and the
     * normal is unitless.
     */
    private static class PointNormalEditor extends AEditor<PointNormalPlane> {

        private final ValueField<Double> d_nx = ValueFields.doubleFld();
        private final ValueField<Double> d_ny = ValueFields.doubleFld();
        private final ValueField<Double> d_nz = ValueFields.doubleFld();
        
        private final ValueField<UnitDouble> d_x;
        private final ValueField<UnitDouble> d_y;
        private final ValueField<UnitDouble> d_z;
        
        public PointNormalEditor() {
            super(PointNormalPlane.class);
            
            IUnitSrc src = UnitSystem.getSource(0);
            
            d_x = ValueFields.udFld(src);
            d_y = ValueFields.udFld(src);
            d_z = ValueFields.udFld(src);
            
            GridBagHelper ch = new GridBagHelper(this);
            ch.addRow(Intl.intl("Point on Plane:"),
                    "X:", d_x, "Y:", d_y, "Z:", d_z);
            ch.addRow(Intl.intl("Normal to Plane:"),
                    "X:", d_nx, "Y:", d_ny, "Z:", d_nz);
            ch.finalizeRows();
        }
        
        @Override
        public boolean validateData(boolean showErrors, boolean showAll) {
            if (!super.validateData(showErrors, showAll)) return false;
            
            // An exact zero in all three components is rejected, since such a vector has no
            // direction and could not be normalized in save.
            if ((d_nx.getValue() == 0) && (d_ny.getValue() == 0) && (d_nz.getValue() == 0)) {
                if (showErrors) {
                    JOptionPane.showMessageDialog(this,
                            Intl.intl("At least one of normal's x,y, or z components must not be zero."),
                            Intl.intl("Invalid Plane Equation"),
                            JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
            
            return true;
        }
        
        @Override
        public void load(IPlane plane) {
            Vector3d vec;
            Point3d pt;
            if (plane instanceof PointNormalPlane) {
                PointNormalPlane pn = (PointNormalPlane) plane;
                vec = pn.normal;
                pt = pn.point;
            } else {
                // For other plane types, the normal and a point are taken from the plane's Plane3d
                // form.
                Plane3d p3 = plane.get();
                vec = p3.getNormal();
                pt = p3.getPointOnPlane();
            }
            d_nx.setValue(vec.x);
            d_ny.setValue(vec.y);
            d_nz.setValue(vec.z);
            
            Unit<?> unit = Geometry.LU;
            d_x.setValue(new UnitDouble(pt.x, unit));
            d_y.setValue(new UnitDouble(pt.y, unit));
            d_z.setValue(new UnitDouble(pt.z, unit));
        }
        
        @Override
        public PointNormalPlane save() {
            Unit<?> unit = Geometry.LU;
            Point3d pt = new Point3d(
                    d_x.getValue().get(unit),
                    d_y.getValue().get(unit),
                    d_z.getValue().get(unit));
            
            Vector3d vec = new Vector3d(
                    d_nx.getValue(),
                    d_ny.getValue(),
                    d_nz.getValue());
            // Scales the normal to unit length, so (0, 3, 4) becomes (0, 0.6, 0.8) and the stored
            // plane does not depend on the length typed in.
            vec.normalize();
            
            return new PointNormalPlane(pt, vec);
        }
        
        @Override
        public String toString() {
            return Intl.intl("Point+Normal");
        }
    }
    
    /**
     * Edits a plane as the coefficients of ax + by + cz + d = 0.
     */
    private static class EuclideanEditor extends AEditor<EuclideanPlane> {

        /**
         * d_x, d_y and d_z hold the unitless a, b and c; d_w holds d, which carries a length unit.
         */
        private final ValueField<Double> d_x;
        private final ValueField<Double> d_y;
        private final ValueField<Double> d_z;
        private final ValueField<UnitDouble> d_w;
        
        public EuclideanEditor() {
            super(EuclideanPlane.class);
            
            IUnitSrc src = UnitSystem.getSource(0);
            
            d_x = ValueFields.doubleFld();
            d_y = ValueFields.doubleFld();
            d_z = ValueFields.doubleFld();
            d_w = ValueFields.udFld(src);
            
            GridBagHelper ch = new GridBagHelper(this);
            ch.addFilledRow(Intl.intl("Enter the plane equation (ax + by + cz + d = 0):"));
            ch.addRow("a:", d_x, "b:", d_y, "c:", d_z, "d:", d_w);
            ch.finalizeRows();
        }
        
        @Override
        public void load(IPlane plane) {
            EuclideanPlane eucl;
            if (plane instanceof EuclideanPlane) {
                eucl = (EuclideanPlane) plane;
                d_x.setValue(eucl.x);
                d_y.setValue(eucl.y);
                d_z.setValue(eucl.z);
                d_w.setValue(new UnitDouble(eucl.w, Geometry.LU));
            } else {
                // Planes of other types are shown through their Plane3d coefficients, with w read
                // as a length in Geometry.LU.
                Plane3d p3 = plane.get();
                d_x.setValue(p3.x);
                d_y.setValue(p3.y);
                d_z.setValue(p3.z);
                d_w.setValue(new UnitDouble(p3.w, Geometry.LU));
            }
        }
        
        @Override
        public EuclideanPlane save() {
            // The coefficients are stored as typed, without normalizing; only d is converted to
            // Geometry.LU.
            return new EuclideanPlane(d_x.getValue(), d_y.getValue(), d_z.getValue(),
                    d_w.getValue().get(Geometry.LU));
        }
        
        @Override
        public boolean validateData(boolean showErrors, boolean showAll) {
            if (!super.validateData(showErrors, showAll)) return false;
            
            // With a, b and c all zero the equation describes no plane, so it is rejected; d on
            // its own is not checked.
            if ((d_x.getValue() == 0) && (d_y.getValue() == 0) && (d_z.getValue() == 0)) {
                if (showErrors) {
                    JOptionPane.showMessageDialog(this,
                            Intl.intl("At least one of a, b, or c must not be zero."),
                            Intl.intl("Invalid Plane Equation"),
                            JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
            
            return true;
        }
        
        @Override
        public String toString() {
            return Intl.intl("Equation");
        }
    }
}
