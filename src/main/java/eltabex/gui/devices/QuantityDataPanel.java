package eltabex.gui.devices;

import java.util.function.Predicate;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.comboboxes.QuantityComboBox;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;

/**
 * Data panel of a measuring device whose only data is the quantity it measures, with room for
 * rows of the device's own.
 */
class QuantityDataPanel extends guiPanel
{
    final QuantityComboBox d_measCombo;
    /**
     * Rows stay open so each editor can add its own rows, then call finalizeRows itself.
     */
    final GridBagHelper d_gb;

    QuantityDataPanel(Predicate<Quantity> filter)
    {
        d_measCombo = new QuantityComboBox(filter);
        // Keeps the layout from shrinking the combo box narrower than its widest entry.
        d_measCombo.setMinimumSize(d_measCombo.getPreferredSize());
        d_gb = new GridBagHelper(this);
        d_gb.addRow(Intl.intl("Quantity:"), d_measCombo, 0);
    }

    IQuantity getQuantity()
    {
        return d_measCombo.getSelectedItem();
    }

    void load(AMeasuringDevc device)
    {
        d_measCombo.setSelectedItem(device.getQuantity());
    }

    /** Writes the quantity, its values shown in the unit system in use. */
    void save(AMeasuringDevc device)
    {
        IQuantity msr = getQuantity();
        // Needs a chosen quantity: with none, msr.get() throws. MsrDeviceEditorUtil.validateData
        // rejects that case.
        device.setQuantity(msr, EltaBex.getApp().getUnitSystem().getUnit(msr.get().unitType));
    }
}
