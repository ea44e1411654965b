package eltabex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.TimeFunction;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.theUtil;

/**
 * Time Function Editor GUI
 * <p>
 * Summarizes a time function and allows it to be switched to another type. Handles combo-box
 * and editor selection and the edit action. Edits of the custom table modify the state of the owner.
 */
public class TimeFunctionEditor {

    /**
     * Combo positions of each function type, set once by the constructor in the fixed order
     * default, auto, tanh, t squared, custom; a type whose flag was not passed gets -1, so no
     * combo index ever matches it.
     */
    public final int IX_DEFAULT;
    public final int IX_AUTO;
    public final int IX_TANH;
    public final int IX_TSQUARED;
    public final int IX_FROM_TABLE;

    /**
     * Flag for the constructor. When passed, field for
     * default time function will be added.
     */
    public static final int DEFAULT = 1;

    /**
     * Flag for the constructor. When passed, field for
     * auto-time step function will be added.
     */
    public static final int AUTO = 2;

    /**
     * Flag for the constructor. When passed, field for
     * tanh(t) function will be added.
     */
    public static final int TANH = 4;

    /**
     * Flag for the constructor. When passed, field for
     * t^2 function will be added.
     */
    public static final int TSQUARED = 8;

    /**
     * Flag for the constructor. When passed, field for
     * custom table will be added.
     */
    public static final int CUSTOM = 16;

    /**
     * saveFunction and validateData compare the selected item to these constants with ==, so the
     * combo must hold these exact instances, never equal strings built elsewhere.
     */
    public static final String STR_DEFAULT = Intl.intl("Default");
    public static final String STR_AUTO = Intl.intl("Automatic");
    public static final String STR_TANH = Intl.intl("Tanh");
    public static final String STR_TSQUARED = Intl.intl("<html>t<sup>2</sup></html>");
    public static final String STR_CUSTOM = Intl.intl("Custom");

    private guiComboBox<String> d_combo;

    /** Label stored during construction */
    private final String d_label;

    /** <code>d_rampLab</code> substitute label to modify tooltips at runtime. */
    private guiLabel d_rampLab;

    private ValueField<UnitDouble> d_tanhFld, d_tsquaredFld, d_defaultFld, d_autoFld;
    private JButton d_button;
    private guiPanel d_panel;
    /**
     * Maps Integer combo indexes to label tooltips; null means the label carries no tooltip.
     */
    private Hashtable d_tipTable = null;

    private RampAction d_rampAction;

    /**
     * Builds a combo item and a panel field for each set flag; with flags of 0 the combo is empty
     * and no field is ever shown.
     */
    public TimeFunctionEditor(final String label, int flags) {
        d_label = label;

        // The combo calls updateComponents before notifying listeners, so visible fields already
        // match the selection when they react.
        d_combo = new PreFireComboBox();
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        int flx = GridBagConstraints.HORIZONTAL;
        c.fill = flx;
        c.weightx = 1;

        d_rampLab = new guiLabel(label + ":");

        d_tanhFld = ValueFields.udFld(UnitSystem.getSource(2),
                UnitDoubleVR.above(0., SI.SECOND, true));
        d_tsquaredFld = ValueFields.udFld(UnitSystem.getSource(2),
                UnitDoubleVR.above(0., SI.SECOND, true));
        d_defaultFld = ValueFields.udFld(UnitSystem.getSource(2));
        d_autoFld = ValueFields.udFld(UnitSystem.getSource(2));

        d_defaultFld.setEditable(false);
        d_autoFld.setEditable(false);

        d_button = new JButton(Intl.intl("Edit Values") + "...");

        // Preset values
        d_defaultFld.setValue((UnitDouble) TimeFunction.newDefault().val);
        d_tanhFld.setValue(new TimeFunction.TanH().val);
        d_tsquaredFld.setValue(new TimeFunction.TSquared().val);

        // Adjust Sizes of Fields
        Dimension dim = d_defaultFld.getPreferredSize();
        // Every field and the button share one preferred size, taken from the button width, so
        // switching type does not resize the row.
        dim.width = d_button.getPreferredSize().width;

        d_tanhFld.setPreferredSize(dim);
        d_tsquaredFld.setPreferredSize(dim);
        d_defaultFld.setPreferredSize(dim);
        d_autoFld.setPreferredSize(dim);
        d_button.setPreferredSize(dim);

        d_panel = new guiPanel(gbl);

        d_rampAction = new RampAction(d_panel);
        d_button.addActionListener(d_rampAction);

        int index = 0;

        // add fields and descriptors (field properties match first index)

        if ((flags & DEFAULT) != 0) {
            // Only the first added field starts visible, matching the combo's initial selection of
            // index 0.
            d_defaultFld.setVisible(index == 0);
            d_combo.addItem(STR_DEFAULT);
            IX_DEFAULT = index++;

            d_panel.add(d_defaultFld, c);
        } else {
            IX_DEFAULT = -1;
        }

        if ((flags & AUTO) != 0) {
            d_autoFld.setVisible(index == 0);
            d_combo.addItem(STR_AUTO);
            IX_AUTO = index++;

            d_panel.add(d_autoFld, c);
        } else {
            IX_AUTO = -1;
        }

        if ((flags & TANH) != 0) {
            d_tanhFld.setVisible(index == 0);
            d_combo.addItem(STR_TANH);
            IX_TANH = index++;

            d_panel.add(d_tanhFld, c);
        } else {
            IX_TANH = -1;
        }

        if ((flags & TSQUARED) != 0) {
            d_tsquaredFld.setVisible(index == 0);
            d_combo.addItem(STR_TSQUARED);
            IX_TSQUARED = index++;

            d_panel.add(d_tsquaredFld, c);
        } else {
            IX_TSQUARED = -1;
        }

        if ((flags & CUSTOM) != 0) {
            d_button.setVisible(index == 0);
            d_combo.addItem(STR_CUSTOM);
            IX_FROM_TABLE = index++;

            d_panel.add(d_button, c);
        } else {
            IX_FROM_TABLE = -1;
        }

        // Configure components in panel
        d_combo.setMinimumSize(d_combo.getPreferredSize());

        // Selecting the default function here fires the combo, which hides every field but the
        // selected one.
        loadFunction(TimeFunction.newDefault());
    }

    /**
     * Adds the label, combo box and editor in one row of a panel with default constraints.
     */
    public void addToPanel(guiPanel group, int gridx, int gridy, int topPadding, int leftPadding,
            int bottomPadding, int rightPadding) {
        GridBagUtil.add(group, getLabel(), gridx + 0, gridy, 1, 1, topPadding, leftPadding,
                bottomPadding, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(group, getCombo(), gridx + 1, gridy, 1, 1, topPadding, 0, bottomPadding,
                6, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(group, getEditor(), gridx + 2, gridy, 1, 1, topPadding, 0, bottomPadding,
                rightPadding, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
    }

    /**
     * Enables or disables components in this time function editor.
     */
    public void setEnabled(boolean enable) {
        // Covers the panel, combo and label; the fields inside the panel are not visited, so their
        // own enabled state is left unchanged.
        Component[] comps = getComponents();

        for (Component comp : comps)
            comp.setEnabled(enable);
    }

    /**
     * Returns enabled flag for this time function editor.
     * <p>
     * Returns true if ANY components in this time function editor are enabled.
     */
    public boolean isEnabled() {
        Component[] comps = getComponents();

        for (Component comp : comps)
            if (comp.isEnabled())
                return true;

        return false;
    }

    /** Shows the field matching the selected combo item and updates the label tooltip. */
    public void updateComponents() {
        boolean defF = (d_combo.getSelectedIndex() == IX_DEFAULT);
        boolean autoF = (d_combo.getSelectedIndex() == IX_AUTO);
        boolean tanhF = (d_combo.getSelectedIndex() == IX_TANH);
        boolean tsqrF = (d_combo.getSelectedIndex() == IX_TSQUARED);
        boolean cstmF = (d_combo.getSelectedIndex() == IX_FROM_TABLE);

        d_defaultFld.setVisible(defF);
        d_autoFld.setVisible(autoF);
        d_tanhFld.setVisible(tanhF);
        d_tsquaredFld.setVisible(tsqrF);
        d_button.setVisible(cstmF);

        // Modify Tooltip for d_rampLab
        if ((d_tipTable != null) && d_tipTable.containsKey(new Integer(d_combo.getSelectedIndex()))) {
            String text = (String) d_tipTable.get(new Integer(d_combo.getSelectedIndex()));
            d_rampLab.setToolTipText(text);
        } else {
            d_rampLab.setToolTipText(null);
        }
        // Field visibility changed, so the panel has to lay out again.
        d_panel.revalidate();
    }

    /**
     * Returns stored time function based on selected time function type.
     * @return the newly constructed time function
     */
    public TimeFunction<?> saveFunction() {
        // The automatic type has no branch, so selecting it, or nothing, returns null.
        TimeFunction<?> time = null;
        String sel = (String) d_combo.getSelectedItem();

        // Identity comparison against the string constants; only items added by the constructor
        // match.
        if (sel == STR_CUSTOM)
            time = new TimeFunction.Custom(d_rampAction.d_ramp);
        else if (sel == STR_TSQUARED)
            time = new TimeFunction.TSquared((UnitDouble) d_tsquaredFld.getValue());
        else if (sel == STR_TANH)
            time = new TimeFunction.TanH((UnitDouble) d_tanhFld.getValue());
        else if (sel == STR_DEFAULT)
            time = TimeFunction.newDefault();

        return time;
    }

    /** Selects the editor for editing the specified time function. */
    public void loadFunction(TimeFunction time) {
        // Default is checked first by equality, so a function equal to the default selects the
        // default entry even when it is also another subtype.
        if (TimeFunction.newDefault().equals(time)) {
            d_combo.setSelectedItem(STR_DEFAULT);
        } else if (time instanceof TimeFunction.TanH) {
            d_tanhFld.setValue((UnitDouble) time.val);
            d_combo.setSelectedItem(STR_TANH);
        } else if (time instanceof TimeFunction.TSquared) {
            d_tsquaredFld.setValue((UnitDouble) time.val);
            d_combo.setSelectedItem(STR_TSQUARED);
        } else if (time instanceof TimeFunction.Custom) {
            // The ramp is taken as given; later edits in the dialog replace the reference held by
            // the action.
            d_rampAction.d_ramp = (Ramp) time.val;
            d_combo.setSelectedItem(STR_CUSTOM);
        } else
            d_combo.setSelectedIndex(-1);
    }

    public Component[] getComponents() {
        return new Component[]{d_panel, d_combo, d_rampLab};
    }

    /** Returns the label shown before the combo box. */
    public guiLabel getLabel() {
        return d_rampLab;
    }

    public guiComboBox getCombo() {
        return d_combo;
    }

    public guiPanel getEditor() {
        return d_panel;
    }

    public JButton getButton() {
        return d_button;
    }

    public ValueField getTanhField() {
        return d_tanhFld;
    }

    public ValueField getTsquaredField() {
        return d_tsquaredFld;
    }

    public ValueField getAutoField() {
        return d_autoFld;
    }

    /**
     * Sets tooltip for ramp function labels based on index provided. Clear
     * lookup using <code>null</code> as an argument.
     */
    public void setToolTipLookUp(Hashtable lookup) {
        d_tipTable = lookup;
    }

    /**
     * @param echoError if any errors are presented to the user
     * @param focus focus is transferred to the edit button if validation fails
     * @return true if data is valid
     */
    public boolean validateData(boolean echoError, boolean focus) {
        // Null when the combo is not in a window yet; the message dialog then has no parent
        // window.
        Window owner = SwingUtilities.getWindowAncestor(d_combo);

        String item = (String) d_combo.getSelectedItem();
        // An empty custom table counts as invalid only while the button can be used; a hidden or
        // disabled button skips the check.
        if ((item == STR_CUSTOM) && d_button.isEnabled() && d_button.isVisible()
                && d_rampAction.getRamp().isEmpty()) {

            if (echoError) {
                JOptionPane.showMessageDialog(owner, String.format(Intl.intl("Custom %s table must not be empty."),
                        d_label), Intl.intl("Ramp Error"), JOptionPane.ERROR_MESSAGE);
            }

            // Pull focus away from ramp combo
            if (focus) {
                d_button.requestFocus();
            }

            return false;
        }

        return true;
    }

    /** Opens a dialog for modifying time functions and keeps Modifiable in synch. */
    public static class RampAction implements ActionListener {
        private Modifiable d_owner;
        private Ramp d_ramp;

        public RampAction(Modifiable owner) {
            d_owner = owner;
            // Starts with an empty time ramp, so a new custom function fails validateData until a
            // table is entered.
            d_ramp = new Ramp(Collections.EMPTY_LIST, RampInputs.TIME, 28);
        }

        public Ramp getRamp() {
            return d_ramp;
        }

        public void setRamp(Ramp ramp) {
            d_ramp = ramp;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            RampFuncDlg dlg = RampFuncDlg.newTimeFracDlg(d_ramp);
            // A return value of 1 means the dialog was accepted; any other result keeps the
            // current ramp.
            if (dlg.doModal() == 1) {
                Ramp newRamp = dlg.getRamp();

                // If table changed mark as modified.
                if (!theUtil.equal(d_ramp, newRamp)) {
                    d_ramp = newRamp;
                    rampEdited(true);
                    return;
                }
            }

            rampEdited(false);
        }

        /**
         * Called after the ramp dialog closes; may be overridden to react when
         * the ramp function is edited.
         * <p>
         * If modified is true the default action is to modify the containing
         * {@link Modifiable} parent.
         */
        protected void rampEdited(boolean modified) {
            if (modified)
                d_owner.setModified(true);
        }
    }

    private class PreFireComboBox extends guiComboBox {

        /** Updates visible fields before firing event to children. */
        @Override
        protected void fireActionEvent() {
            updateComponents();
            super.fireActionEvent();
        }
    }
}
