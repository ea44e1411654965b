/*
 * Edits a beam detector, whose only setting is the line segment of its beam. The data panel shows
 * just a wrapped description, load and save do nothing, and validation always passes. A new
 * detector starts with an empty name and a segment from the origin to (1,0,0) in Geometry.LU
 * units, and a LineSegEditor edits it.
 */
package eltabex.gui.devices;

import java.awt.Component;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.geom.Geometry;
import eltabex.gui.geom.IGeomEditor;
import eltabex.gui.geom.LineSegEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitLineSeg3D;

/**
 * Editor for {@link PathObscurationMeasurer}: a beam detector measuring the obscuration along a
 * line; the beam is all there is to set.
 */
public class PathObscMsrEditor extends ADevcEditor<PathObscurationMeasurer>
{
    private final guiPanel d_dataPanel = new guiPanel();

    public PathObscMsrEditor()
    {
        GridBagHelper gb = new GridBagHelper(d_dataPanel);
        MultiLineLabel desc = new MultiLineLabel(Intl.intl("Measures the total obscuration along its beam."));
        // Sets the preferred width the description is laid out to, so its text wraps over several
        // lines.
        desc.setPreferredWidth(300);
        gb.addRow(new Object[] { desc });
        gb.finalizeRows();
    }

    @Override
    public String getDesc()
    {
        return Intl.intl("Beam Detector");
    }

    @Override
    public String getDefName()
    {
        return Intl.intl("BEAM");
    }

    @Override
    public PathObscurationMeasurer create()
    {
        // The two points differ, so a new beam starts with a length of one unit along x rather
        // than zero.
        return new PathObscurationMeasurer("", new UnitLineSeg3D(new Point3d(), new Point3d(1, 0, 0), Geometry.LU));
    }

    /**
     * The beam is all there is to set and lives in the geometry, so there is nothing for the data
     * panel to copy.
     */
    @Override
    public void load(PathObscurationMeasurer device)
    {
    }

    @Override
    public void save(PathObscurationMeasurer device)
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
        return new LineSegEditor();
    }

    @Override
    public boolean validateData(Component parent, PathObscurationMeasurer device, boolean showMessage, boolean takeFocus)
    {
        return true;
    }
}
