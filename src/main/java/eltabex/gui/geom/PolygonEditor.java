/*
 * An editor panel for a single-loop polygon, wrapping a PointListEditor with wrapping turned on.
 * load reads the polygon of the source objects through polyProp and fills the table with the
 * points of loop 0. validateData requires filled cells, at least three points and coplanar points,
 * and marks rows that are off the plane. save builds a polygon from the rows and writes it to
 * every source through polyProp.
 */
package eltabex.gui.geom;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.PropertyUtil;

/**
 * Editor panel for polygon geometries.
 */
public class PolygonEditor
extends guiPanel
implements IGeomEditor<IPolygon>
{
    public static final String FACE_NAME = Intl.intl("Face");

    private final PointListEditor d_pointEditor;

    public PolygonEditor()
    {
        super(new BorderLayout());

        // Wrapping is on because a polygon closes itself, so a repeated first point at the end is
        // redundant.
        d_pointEditor = new PointListEditor(true);
        add(d_pointEditor, BorderLayout.CENTER);
    }

    /**
     * Retrieve the number of sides of the current polygon.
     */
    public int getNumSides()
    {
        return d_pointEditor.getNumPoints();
    }

    @Override
    public String[] getFaceNames()
    {
        return new String[] { FACE_NAME };
    }

    @Override
    public int getNumFaces()
    {
        return 1;
    }

    @Override
    public int[] getFaceOrder(IGeomNode geomNode)
    {
        return null;
    }

    @Override
    public String getGeomName()
    {
        return Intl.intl("Polygon");
    }

    @Override
    public guiPanel getPanel()
    {
        return this;
    }

    @Override
    public boolean validateData(
        Collection<? extends IPyroGeomSrc> geomSrcs,
        boolean doPopup,
        boolean markRows)
    {
        // A null result means at least one table cell is empty.
        Point3d[] points = getPoints();

        if ( points == null ) {
            error(doPopup, Intl.intl("Empty cells are not permitted."));
            return false;
        }

        // An empty table is accepted when several sources are edited; save() then returns null and
        // save(geomSrcs) leaves the sources unchanged.
        if ( points.length == 0 && geomSrcs.size() > 1 ) {
            return true;
        }

        if ( points.length < 3 ) {
            error(doPopup, Intl.intl("Polygons must have at least 3 points."));
            return false;
        }

        // getPoints keeps table row order, so the indexes returned here are row indexes and can go
        // straight to markRows.
        int[] nc = Util3D.getNonCoplanar(1e-06, points);

        if ( nc.length > 0 ) {
            d_pointEditor.markRows(nc);
            error(doPopup, Intl.intl("All points must be coplanar."));
            return false;
        }

        return true;
    }

    /**
     * The dialog shows only when doPopup is true.
     */
    private void error(boolean doPopup, String msg)
    {
        if ( !doPopup ) {
            return;
        }
        JOptionPane.showMessageDialog(
          this,
          msg,
          Intl.intl("Invalid Polygon"),
          JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void load(Collection<? extends IPyroGeomSrc> geomSrcs)
    {
        // Anything that is not an IPolygon, including null, is treated as no polygon and loads an
        // empty table.
        Object o = PropertyUtil.getProperty(polyProp, geomSrcs);
        if ( !(o instanceof IPolygon) ) {
            o = null;
        }

        load((IPolygon) o);
    }

    @Override
    public void save(Collection<? extends IPyroGeomSrc> geomSrcs)
    {
         IPolygon poly = save();
        if ( poly != null ) {
            PropertyUtil.setProperty(polyProp, poly, geomSrcs);
        }
    }

    private Point3d[] getPoints()
    {
        List<Point3d> pl = d_pointEditor.save();
        if ( pl == null ) {
            return null;
        }

        return pl.toArray(new Point3d[pl.size()]);
    }

    public void load(IPolygon poly)
    {
        if ( poly == null ) {
            d_pointEditor.load(Collections.EMPTY_LIST);
            return;
        }

        // Only loop 0 is loaded into the table; with assertions disabled, any further loops would
        // be silently left out.
        assert poly.getNumLoops() == 1;
        Point3d[] pts = PolyUtil.getLoop(poly, 0, false);
        d_pointEditor.load(Arrays.asList(pts));
    }

    /**
     * Save points currently in panel into a {@link IPolygon}.
     */
    public IPolygon save()
    {
        Point3d[] pts = getPoints();

        // An empty table gives null rather than a degenerate polygon, so the caller writes
        // nothing.
        if ( pts == null || pts.length == 0 ) {
            return null;
        }

        return PolyUtil.newPoly(pts);
    }

    /**
     * get casts the local geometry of the source to IPolygon, set replaces it through
     * applyLocalGeom, and equal compares with PolyUtil.polysEqual.
     */
    private final PropertyUtil.IProp<IPyroGeomSrc, IPolygon> polyProp = new PropertyUtil.AProp<IPyroGeomSrc, IPolygon>(IPyroGeomSrc.class)
    {
        @Override
        public Object get(IPyroGeomSrc geomSrc)
        {
            return (IPolygon) geomSrc.getGeom().getLocalGeom();
        }

        @Override
        public void set(IPyroGeomSrc geomSrc, IPolygon val)
        {
            geomSrc.setGeom(geomSrc.getGeom().applyLocalGeom(val));
        }

        @Override
        public boolean equal(IPolygon x, IPolygon y)
        {
            return PolyUtil.polysEqual(x, y);
        }
    };
}
