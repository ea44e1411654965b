/*
 * Supplies the editor pieces for an aspiration sampler. The data panel holds only a wrapped
 * description and the geometry editor is a free-point editor. A new sampler gets an empty name and
 * a FreePointLoc from its no-argument constructor. The sampler has no data fields of its own, so
 * load and save do nothing and validation always passes.
 */
package eltabex.gui.devices;

import java.awt.Component;

import eltabex.Intl;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiPanel;

/**
 * Editor for {@link AspiratorSampler}: a point where an aspiration detector draws its sample; it
 * has a location and nothing else to set.
 */
public class AspiratorSamplerEditor extends ADevcEditor<AspiratorSampler>
{
    private final guiPanel d_dataPanel = new guiPanel();

    public AspiratorSamplerEditor()
    {
        GridBagHelper gb = new GridBagHelper(d_dataPanel);
        MultiLineLabel desc = new MultiLineLabel(Intl.intl(
            "Measures the soot density at its location. An aspiration detector takes its samples from these points."));
        // Sets the preferred width the description is laid out to, so its text wraps over several
        // lines.
        desc.setPreferredWidth(300);
        gb.addRow(new Object[] { desc });
        gb.finalizeRows();
    }

    @Override
    public String getDesc()
    {
        return Intl.intl("Aspiration Sampler");
    }

    @Override
    public String getDefName()
    {
        return Intl.intl("SAMPLER");
    }

    @Override
    public AspiratorSampler create()
    {
        // Empty name; the location starts as a FreePointLoc built with no arguments.
        return new AspiratorSampler("", new FreePointLoc());
    }

    /**
     * Nothing to read or write, since the data panel holds only a label.
     */
    @Override
    public void load(AspiratorSampler device)
    {
    }

    @Override
    public void save(AspiratorSampler device)
    {
    }

    @Override
    public guiPanel getDataPanel()
    {
        return d_dataPanel;
    }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor()
    {
        return new FreePointGeomEditor();
    }

    @Override
    public boolean validateData(Component parent, AspiratorSampler device, boolean showMessage, boolean takeFocus)
    {
        return true;
    }
}
