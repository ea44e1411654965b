/*
 * Edits a box measurer with a QuantityDataPanel limited by AABoxMeasurer's quantity filter and no
 * other rows. Load and save only move the quantity. The box itself is edited by an
 * AABoxGeomEditor. Validation is handed to MsrDeviceEditorUtil, which needs a chosen quantity with
 * every object of it set.
 */
package eltabex.gui.devices;

import java.awt.Component;

import eltabex.Intl;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.geom.Geometry;
import eltabex.gui.geom.AABoxGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitAABox;

/**
 * Editor for {@link AABoxMeasurer}: a quantity, such as the heat release rate, integrated over a
 * box.
 */
public class HRRMsrEditor extends ADevcEditor<AABoxMeasurer>
{
    private final QuantityDataPanel d_dataPanel = new QuantityDataPanel(AABoxMeasurer.getQuantityFilter());

    public HRRMsrEditor()
    {
        // QuantityDataPanel leaves the finalizeRows call to its user so extra rows can be added
        // first; this editor adds none.
        d_dataPanel.d_gb.finalizeRows();
    }

    @Override
    public String getDesc()
    {
        return Intl.intl("Box Measuring Device");
    }

    @Override
    public String getDefName()
    {
        return Intl.intl("BOX");
    }

    @Override
    public AABoxMeasurer create()
    {
        // A new box spans (0,0,0) to (1,1,1) in Geometry.LU units.
        return new AABoxMeasurer("", d_dataPanel.getQuantity(), new UnitAABox(0, 0, 0, 1, 1, 1, Geometry.LU));
    }

    @Override
    public void load(AABoxMeasurer device)
    {
        d_dataPanel.load(device);
    }

    @Override
    public void save(AABoxMeasurer device)
    {
        d_dataPanel.save(device);
    }

    @Override
    public guiPanel getDataPanel()
    {
        return d_dataPanel;
    }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor()
    {
        return new AABoxGeomEditor(true, true);
    }

    @Override
    public boolean validateData(Component parent, AABoxMeasurer device, boolean showMessage, boolean takeFocus)
    {
        return MsrDeviceEditorUtil.validateData(parent, device, d_dataPanel.getQuantity(), showMessage, takeFocus);
    }
}
