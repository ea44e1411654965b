/*
 * Edits a flow measurer using a QuantityDataPanel limited by FlowMeasurer's quantity filter, plus
 * one extra row for the flow direction. The direction combo's selected index is the value itself:
 * create, load and save pass it between the combo and the device unchanged. A new measurer gets
 * the chosen quantity and an AARectangle from its no-argument constructor, and an
 * AARectangleEditor edits the plane. Validation is handed to MsrDeviceEditorUtil.
 */
package eltabex.gui.devices;

import java.awt.Component;

import eltabex.Intl;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.quantity.IQuantity;
import eltabex.gui.geom.AARectangleEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;

/**
 * Editor for {@link FlowMeasurer}: a quantity integrated over a plane, with the direction of the
 * flow that counts.
 */
public class FlowMeasurerEditor extends ADevcEditor<FlowMeasurer>
{
    /**
     * Each entry's index is the direction code stored on the device, so the order of this array
     * decides what is saved.
     */
    private static final String[] DIRS = { Intl.intl("Positive"), Intl.intl("Negative"), Intl.intl("Both") };

    private final QuantityDataPanel d_dataPanel = new QuantityDataPanel(FlowMeasurer.getQuantityFilter());
    private final guiComboBox<String> d_dirCB = new guiComboBox<String>(DIRS);

    public FlowMeasurerEditor()
    {
        // Starts on the device's "both" code until a device is loaded.
        d_dirCB.setSelectedIndex(FlowMeasurer.FLOWDIR_BOTH);
        d_dataPanel.d_gb.addRow(Intl.intl("Flow Direction:"), d_dirCB, 0);
        // The direction row must be added before finalizeRows, which QuantityDataPanel leaves to
        // its users.
        d_dataPanel.d_gb.finalizeRows();
    }

    @Override
    public String getDesc()
    {
        return Intl.intl("Flow Measuring Device");
    }

    @Override
    public String getDefName()
    {
        return Intl.intl("FLOW");
    }

    @Override
    public FlowMeasurer create()
    {
        IQuantity q = d_dataPanel.getQuantity();
        // The combo index goes straight in as the direction code, matching what save writes.
        return new FlowMeasurer("", q, new AARectangle(), d_dirCB.getSelectedIndex());
    }

    @Override
    public void load(FlowMeasurer device)
    {
        d_dataPanel.load(device);
        d_dirCB.setSelectedIndex(device.getFlowDir());
    }

    @Override
    public void save(FlowMeasurer device)
    {
        d_dataPanel.save(device);
        // The quantity is written first through the shared panel, then the direction index.
        device.setFlowDir(d_dirCB.getSelectedIndex());
    }

    @Override
    public guiPanel getDataPanel()
    {
        return d_dataPanel;
    }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor()
    {
        return new AARectangleEditor(true);
    }

    @Override
    public boolean validateData(Component parent, FlowMeasurer device, boolean showMessage, boolean takeFocus)
    {
        return MsrDeviceEditorUtil.validateData(parent, device, d_dataPanel.getQuantity(), showMessage, takeFocus);
    }
}
