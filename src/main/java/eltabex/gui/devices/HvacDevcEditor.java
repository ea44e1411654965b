package eltabex.gui.devices;

import java.awt.Component;
import java.util.Arrays;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

/**
 * Editor for {@link HvacDevice}: a quantity of an HVAC duct or node. The device follows the duct
 * or node it measures, so it has no geometry of its own.
 */
public class HvacDevcEditor extends ADevcEditor<HvacDevice>
{
    private final guiPanel d_dataPanel = new guiPanel();
    /**
     * Lists only quantities of HVAC ducts and nodes.
     */
    private final QuantityComboBox d_measCombo = new QuantityComboBox(0, QuantityType.HVAC_DUCT, QuantityType.HVAC_NODE);

    /**
     * @param templateModel the template model the device is drawn in; HVAC devices are the same
     *        in every one
     */
    public HvacDevcEditor(PyroMod mod, Mode mode, int templateModel)
    {
        // Keeps the layout from shrinking the combo box narrower than its widest entry.
        d_measCombo.setMinimumSize(d_measCombo.getPreferredSize());
        GridBagHelper gb = new GridBagHelper(d_dataPanel);
        gb.addRow(Intl.intl("Quantity:"), d_measCombo, 0);
        gb.finalizeRows();
    }

    @Override
    public String getDesc()
    {
        return Intl.intl("HVAC Device");
    }

    @Override
    public String getDefName()
    {
        return Intl.intl("HVAC");
    }

    /** A quantity of a duct makes a duct device, any other a node device. */
    @Override
    public HvacDevice create()
    {
        IQuantity q = d_measCombo.getSelectedItem();
        // A duct device is made as soon as any object of the quantity is a duct. A null or
        // non-object quantity gives a node device.
        if (q instanceof ObjectQuantity)
            for (IPyroObject o : ((ObjectQuantity<?>) q).objects)
                if (o instanceof HvacDuct)
                    return new HvacDevice.DuctDevice("", q);
        return new HvacDevice.NodeDevice("", q);
    }

    @Override
    public void load(HvacDevice device)
    {
        d_measCombo.setSelectedItem(device.getQuantity());
    }

    @Override
    public void save(HvacDevice device)
    {
        device.setQuantity(d_measCombo.getSelectedItem());
    }

    @Override
    public guiPanel getDataPanel()
    {
        return d_dataPanel;
    }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor()
    {
        // Null: there is no location to edit.
        return null;
    }

    /** The quantity must name a duct or node of the model. */
    @Override
    public boolean validateData(Component parent, HvacDevice device, boolean showMessage, boolean takeFocus)
    {
        IQuantity q = d_measCombo.getSelectedItem();
        // The cast relies on isValidQuantity passing only an ObjectQuantity. A null object is a
        // duct or node not yet chosen.
        if (q != null && HvacDevice.isValidQuantity(q)
            && !Arrays.asList(((ObjectQuantity<?>) q).objects).contains(null))
            return true;
        if (showMessage)
            guiDialog.showInvalidEntryMessage(parent, Intl.intl("Choose a quantity of an HVAC duct or node."));
        return false;
    }
}
