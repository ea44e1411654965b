/*
 * Edits a line segment's two end points as six coordinates, x1, y1, z1, x2, y2, z2. Through
 * IGeomEditor, load and save map these to DataProp slots 0 to 5 over a selection, using
 * GeomGuiUtil. load(UnitLineSeg3D) and getBeamLoc instead move a single segment with units into
 * and out of the point panels. The editor reports no faces, and its validation always passes.
 */
package eltabex.gui.geom;

import java.awt.GridBagLayout;
import java.util.Collection;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitLineSeg3D;
import thunderheadeng.units.UnitPoint3D;

public class LineSegEditor
        extends guiPanel
        implements IGeomEditor<LineSeg>
{
    // ======================================================================
    // ==== FIELDS ==========================================================
    // ======================================================================

    private UnitSystem d_currentUS;
    private Point3DPanel d_p1Panel;
    private Point3DPanel d_p2Panel;
    
    // ======================================================================
    // ==== METHODS =========================================================
    // ======================================================================

    public LineSegEditor()
    {
        d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();

        setLayout(new GridBagLayout());

        d_p1Panel = new Point3DPanel(Intl.intl("End Point 1"));
        d_p2Panel = new Point3DPanel(Intl.intl("End Point 2"));

        // The first end point goes in grid row 0 and the second in row 1, both in column 0.
        d_p1Panel.addToPanel(this, 0, 0);
        d_p2Panel.addToPanel(this, 0, 1);
        
        GridBagUtil.addGlue(this);
        
        // Starts the panels with a segment from the origin to (0, 0, 3) in metres until a
        // selection is loaded.
        load(new UnitLineSeg3D(0.0, 0.0, 0.0, 0.0, 0.0, 3.0, SI.METER));
    }

    @Override
    public String getGeomName()
    { return Intl.intl("Line"); }

    @Override
    public int getNumFaces()
    { return 0; }

    @Override
    public String[] getFaceNames()
    { return null; }

    @Override
    public int[] getFaceOrder(IGeomNode obj)
    { return null; }

    @Override
    public guiPanel getPanel()
    { return this; }

    @Override
    public void load(Collection<? extends IPyroGeomSrc> objs)
    {
        // Six values in DataProp slot order. A slot that is not a single Double across the
        // selection comes back null.
        UnitDouble[] vals = GeomGuiUtil.getDataVals(objs, new DataProp(), 6, Geometry.LU);
        d_p1Panel.setX(vals[0]);
        d_p1Panel.setY(vals[1]);
        d_p1Panel.setZ(vals[2]);
        d_p2Panel.setX(vals[3]);
        d_p2Panel.setY(vals[4]);
        d_p2Panel.setZ(vals[5]);
    }

    @Override
    public void save(Collection<? extends IPyroGeomSrc> objs)
    {
        UnitDouble[] vals = new UnitDouble[]{
            d_p1Panel.x(), d_p1Panel.y(), d_p1Panel.z(),
            d_p2Panel.x(), d_p2Panel.y(), d_p2Panel.z()
        };
        
        // Null panel values are skipped by setDataVals, so those coordinates keep their current
        // values in every selected segment.
        GeomGuiUtil.setDataVals(objs, new DataProp(), Geometry.LU, vals);
    }

    @Override
    public boolean validateData(Collection<? extends IPyroGeomSrc> objs, boolean showMsg, boolean focusOnInvalid)
    { return true; }
    
    public void load(UnitLineSeg3D beamLoc)
    {
        d_p1Panel.load(beamLoc.getP1());
        d_p2Panel.load(beamLoc.getP2());
    }
    
    public UnitLineSeg3D getBeamLoc()
    {
        UnitPoint3D p1 = d_p1Panel.save();
        UnitPoint3D p2 = d_p2Panel.save();
        
        return new UnitLineSeg3D(p1, p2);
    }
    
    /**
     * Slots 0 to 2 are p1's x, y and z, and slots 3 to 5 are p2's x, y and z. constructGeom builds
     * a fresh segment from the array alone and ignores the old geometry.
     */
    private static class DataProp
        extends GeomGuiUtil.AGeomProp<LineSeg>
    {
        @Override
        protected LineSeg constructGeom(LineSeg inode, double[] data)
        { return new LineSeg(new Point3d(data[0], data[1], data[2]), new Point3d(data[3], data[4], data[5])); }

        @Override
        protected double[] saveData(LineSeg obj)
        { return new double[] { obj.p1.x, obj.p1.y, obj.p1.z, obj.p2.x, obj.p2.y, obj.p2.z }; }
    }
}
