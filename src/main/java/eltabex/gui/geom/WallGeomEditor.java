/*
 * Swing panel that edits wall geometry (thickness, height, alignment and a reference polyline) for
 * one or more geometry sources at once. load copies shared values from the sources into the fields
 * and point list, and save writes the field values back through small property adapters, each of
 * which rebuilds a WallGeom with one attribute changed and swaps it into the source's geometry
 * node. A flag set by load records whether the loaded curve was closed, so the curve that save
 * builds from the point list keeps that closedness. Face names and counts come from a throwaway
 * WallGeom built from the current inputs.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.Floor;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.ClosedLinearCurve;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.ILinearCurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertyUtil;
import thunderheadeng.util.theUtil;

/**
 * Geometry Editor for WallGeom's.
 */
public class WallGeomEditor extends guiPanel implements IGeomEditor<WallGeom> {
    /**
     * Edits the reference line; its save() result feeds toCurve in both save and getTempGeom.
     */
    private final PointListEditor d_pointEditor;
    private final guiComboBox<WallGeom.Alignment> d_alignmentCB;
    private final ValueField<UnitDouble> d_heightFld;
    private final ValueField<UnitDouble> d_thicknessFld;
    /** flag for whether or not the last-loaded ILinearCurve was closed (affects how toCurve builds the curve). */
    private boolean d_loadedClosed = false;

    /**
     * Builds the fields and lays out rows in order: thickness, height, alignment, a separator,
     * then the point list.
     */
    public WallGeomEditor() {
        super(new GridBagLayout());

        d_alignmentCB = new guiComboBox<WallGeom.Alignment>(WallGeom.Alignment.values());
        // The tooltip is set on the combo box itself, so it follows whichever value was rendered
        // last, and a null value gives an empty label with no tooltip.
        d_alignmentCB.setRenderer(new DefaultListCellRenderer(){
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                String name = "";
                String tooltip = null;
                if (value != null) {
                    switch ((WallGeom.Alignment)value) {
                        case LEFT:
                            name = Intl.intl("Left");
                            tooltip = Intl.intl("Align the wall to the left of the reference line");
                            break;
                        case RIGHT:
                            name = Intl.intl("Right");
                            tooltip = Intl.intl("Align the wall to the right of the reference line");
                            break;
                        // Any alignment other than LEFT or RIGHT is shown as Center.
                        default:
                            name = Intl.intl("Center");
                            tooltip = Intl.intl("Align the center of the wall with the reference line");
                            break;
                    }
                }
                d_alignmentCB.setToolTipText(tooltip);
                setText(name);
                return this;
            }
        });

        // A blank Floor supplies the default wall height; the default thickness is 0.2 m.
        Floor defFloor = new Floor("");
        d_pointEditor = new PointListEditor(false);
        d_heightFld = newField(defFloor.getWallHeight());
        d_thicknessFld = newField(new UnitDouble(.2, SI.METER));

        GridBagHelper gbh = new GridBagHelper(this);
        gbh.addRow(Intl.intl("Thickness:"), d_thicknessFld, 0);
        gbh.addRow(Intl.intl("Height:"), d_heightFld, 0);
        gbh.addRow(Intl.intl("Alignment:"), d_alignmentCB, 0);
        gbh.addFilledRow(new TitleSeparator(Intl.intl("Reference Line")));
        gbh.addIdentRow(d_pointEditor, new double[] {1, 1}, new int[] {0, 0});
        gbh.finalizeRows();
    }

    /** Make a new ValueField with given UnitDouble, for length fields */
    private static ValueField newField(UnitDouble def) {
        // Only values above zero are accepted, in the application's current length unit; nulls are
        // allowed, so a field can be left empty.
        ValueField f = ValueFields.udFld(def, UnitDoubleVR.above(0, EltaBex.getApp().getUnitSystem().getLengthUnit(), true), UnitSystem.getSource(0));
        f.setColumns(8);
        f.setNullAllowed(true);
        return f;
    }

    @Override
    public String getGeomName() {
        return Intl.intl("Wall");
    }

    @Override
    public guiPanel getPanel() {
        return this;
    }

    @Override
    public String[] getFaceNames() {
        // Face names depend only on the reference curve's shape, so the fixed-size temp geometry
        // is enough; with fewer than 2 points there are no names.
        WallGeom temp = getTempGeom();
        if (temp == null) return new String[0];
        List<Pair<WallGeom.Face,int[]>> temps = new ArrayList<Pair<WallGeom.Face,int[]>>();
        for (WallGeom.Face f: WallGeom.Face.values()) {
            int[] range = temp.getFaceRange(f);
            // range[0] is the face's first index and range[1] its count, so face types with no
            // faces are skipped.
            if (range[1] > 0) temps.add(new Pair<WallGeom.Face, int[]>(f, range));
        }
        // Sorting by first index puts names in the order the faces are numbered in the geometry.
        Collections.sort(temps, new Comparator<Pair<WallGeom.Face, int[]>>(){
            @Override
            public int compare(Pair<WallGeom.Face, int[]> o1, Pair<WallGeom.Face, int[]> o2) {
                return o1.v2[0] - o2.v2[0];
            }
        });

        List<String> names = new ArrayList<String>();
        for (Pair<WallGeom.Face, int[]> entry: temps) {
            String baseName = getNameForFaceType(entry.v1);
            for (int i = 0; i < entry.v2[1]; ++ i) {
                // A face type with several faces gets numbered names, e.g. a count of 3 for SIDE1
                // yields "Side 1 [1]", "Side 1 [2]", "Side 1 [3]"; a count of 1 gives just "Side
                // 1".
                names.add(entry.v2[1] > 1? String.format("%s [%d]", baseName, i + 1) : baseName);
            }
        }

        return names.toArray(new String[names.size()]);
    }

    /**
     * Get a display name corresponding to a given face.
     */
    private static String getNameForFaceType(WallGeom.Face face) {
        switch (face) {
            case BOTTOM:
                return Intl.intl("Bottom");
            case TOP:
                return Intl.intl("Top");
            case ENDCAP_START:
                return Intl.intl("Endcap 1");
            case ENDCAP_END:
                return Intl.intl("Endcap 2");
            case SIDE1:
                return Intl.intl("Side 1");
            case SIDE2:
                return Intl.intl("Side 2");
        }
        // Reached only for a face value not listed in the switch.
        return "";
    }

    @Override
    public int getNumFaces() {
        WallGeom temp = getTempGeom();
        // -1 marks that there are too few points to build a wall.
        if (temp == null) return -1;
        // primitive type 1: faces
        return temp.getNumPrims(1);
    }

    @Override
    public int[] getFaceOrder(IGeomNode node) {
        return null;
    }

    /**
     * Returns null for fewer than 2 points, a LineSeg for exactly 2 and a PolyLine for more. The
     * result is wrapped as closed only if the last loaded curve was closed and the first and last
     * points match within 1e-9 in each coordinate. For example, a loaded closed square listed as 5
     * points with the first repeated at the end stays closed, but if the user moves the last point
     * away, the saved curve becomes an open polyline.
     */
    private ICurve toCurve(List<Point3d> points) {
        if (points.size() < 2) return null;
        ICurve curve;
        if (points.size() == 2) {
            curve = new LineSeg(points.get(0), points.get(1));
        } else {
            curve = new PolyLine(theUtil.toArray(points, Point3d.class));
        }
        if (d_loadedClosed && points.get(0).epsilonEquals(points.get(points.size() - 1), 1e-9)) {
            curve = new ClosedLinearCurve((ILinearCurve)curve);
        }
        return curve;
    }

    /**
     * Get a WallGeom configured with the current gui data, but only for temporary use.
     * If no current data, or data is not good, return null.
     * Also note that the reference curve may or may not be correctly loaded (for a closed curve for instance).
     */
    private WallGeom getTempGeom() {
        List<Point3d> points = d_pointEditor.save();
        if (points == null || points.size() < 2) return null;
        WallGeom.Alignment alignment = d_alignmentCB.getSelectedItem();
        if (alignment == null) alignment = WallGeom.Alignment.LEFT;
        // Uses fixed thickness 0.2 and height 3 rather than the field values; within this class
        // the result is used only to count and name faces.
        return new WallGeom(toCurve(points), alignment, .2, 3);
    }

    @Override
    public boolean validateData(Collection<? extends IPyroGeomSrc> entries, boolean showError, boolean loadData) {
        List<Point3d> points;
        points = d_pointEditor.save();
        if (points != null && points.size() == 1) {
            error(showError, Intl.intl("At least 2 points must be specified."));
            return false;
        }
        return true;
    }

    private void error(boolean show, String str) {
        if (show)
            JOptionPane.showMessageDialog(this, str, Intl.intl("Invalid Wall"), JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void load(Collection<? extends IPyroGeomSrc> entries) {
        // Index 0 is thickness and index 1 is height, matching the order of DataProp.saveData.
        UnitDouble[] data = GeomGuiUtil.getDataVals(entries, new DataProp(), 2, Geometry.LU);
        d_thicknessFld.setValue(data[0]);
        d_heightFld.setValue(data[1]);

        Object curve = PropertyUtil.getProperty(new CurveProp(), entries);
        // Anything other than a linear curve leaves the point list empty.
        if (curve instanceof ILinearCurve) {
            d_pointEditor.load(getPoints((ILinearCurve)curve));
        } else {
            d_pointEditor.load(Collections.<Point3d>emptyList());
        }
        // Recorded after the points are loaded so that a later save can rebuild a closed curve.
        d_loadedClosed = (curve instanceof ICurve && ((ICurve)curve).isClosed());

        Object align = PropertyUtil.getProperty(new AlignmentProp(), entries);
        if (align instanceof WallGeom.Alignment) {
            d_alignmentCB.setSelectedItem(align);
        } else {
            // A null selection leaves the combo blank, and save then leaves the sources'
            // alignments untouched.
            d_alignmentCB.setSelectedItem(null);
        }
    }

    private List<Point3d> getPoints(ILinearCurve curve) {
        List<Point3d> points = new ArrayList<Point3d>(curve.getNumVerts());
        for (int i = 0; i < curve.getNumVerts(); ++ i) {
            points.add(curve.getVert(i));
        }
        return points;
    }

    @Override
    public void save(Collection<? extends IPyroGeomSrc> entries) {
        // Values are passed in the same thickness-then-height order that DataProp.constructGeom
        // reads them.
        GeomGuiUtil.setDataVals(entries, new DataProp(), Geometry.LU,
                d_thicknessFld.getValue(), d_heightFld.getValue());

        List<Point3d> points = d_pointEditor.save();
        if (points != null) {
            ICurve curve = toCurve(points);
            // With fewer than 2 points toCurve returns null, and the existing curves are kept.
            if (curve != null) {
                PropertyUtil.setProperty(new CurveProp(), curve, entries);
            }
        }

        WallGeom.Alignment align = d_alignmentCB.getSelectedItem();
        // Alignment is written only when one is selected.
        if (align != null) PropertyUtil.setProperty(new AlignmentProp(), align, entries);
    }

    /**
     * Abstract superclass for handling wall property get/set.
     * Subclass should define the two methods {@link #get(WallGeom)} and
     * {@link #apply(IPyroGeomSrc, WallGeom, Object)}
     */
    private static abstract class WallProp<T> extends PropertyUtil.AProp<IPyroGeomSrc, T> {
        /**
         * Binds the property to IPyroGeomSrc inputs; each input's local geometry is cast to
         * WallGeom, so a source holding any other geometry type fails with a ClassCastException.
         */
        public WallProp() {
            super(IPyroGeomSrc.class);
        }

        /** Get the desired value. */
        protected abstract Object get(WallGeom geom);

        /** Apply a desired value to the geom. */
        protected abstract WallGeom apply(IPyroGeomSrc source, WallGeom geom, T value);

        @Override
        public Object get(IPyroGeomSrc input) {
            return get((WallGeom)input.getGeom().getLocalGeom());
        }

        @Override
        public void set(IPyroGeomSrc input, T value) {
            // WallGeom is rebuilt instead of modified: apply returns a new geometry,
            // applyLocalGeom yields the updated node, and that node replaces the source's
            // geometry.
            IGeomNode node = input.getGeom();
            WallGeom geom = apply(input, (WallGeom)node.getLocalGeom(), value);
            input.setGeom(node.applyLocalGeom(geom));
        }
    }

    /**
     * Property for the alignment attribute in WallGeom.
     */
    private static class AlignmentProp extends WallProp<WallGeom.Alignment> {
        @Override
        protected WallGeom apply(IPyroGeomSrc source, WallGeom geom, WallGeom.Alignment value) {
            // Copies the curve, thickness and height and replaces only the alignment.
            return new WallGeom(geom.refCurve, value, geom.thickness, geom.height);
        }

        @Override
        protected Object get(WallGeom geom) {
            return geom.alignment;
        }
    }

    /**
     * Property for the refCurve in WallGeom.
     */
    private static class CurveProp extends WallProp<ICurve> {

        @Override
        protected Object get(WallGeom geom) {
            return geom.refCurve;
        }

        @Override
        protected WallGeom apply(IPyroGeomSrc source, WallGeom geom, ICurve value) {
            // Copies alignment, thickness and height and replaces only the reference curve.
            return new WallGeom(value, geom.alignment, geom.thickness, geom.height);
        }

        @Override
        public boolean equal(ICurve val1, ICurve val2) {
            if (val1 instanceof ILinearCurve && val2 instanceof ILinearCurve) {
                if (val1.isClosed() != val2.isClosed()) return false;
                ILinearCurve lin1 = (ILinearCurve)val1;
                ILinearCurve lin2 = (ILinearCurve)val2;
                int nvert = lin1.getNumVerts();
                if (nvert != lin2.getNumVerts()) return false;
                for (int i = 0; i < nvert; ++ i) {
                    if (!lin1.getVert(i).equals(lin2.getVert(i))) return false;
                }
            }
            return true;
        }
    }

    /**
     * Adapts the wall's two numeric values, thickness then height, to the generic array-based
     * property handling in GeomGuiUtil.
     */
    private static class DataProp extends GeomGuiUtil.AGeomProp<WallGeom> {
        public DataProp() {}

        @Override
        protected WallGeom constructGeom(WallGeom oldGeom, double[] newData) {
            // newData[0] is thickness and newData[1] is height; the curve and alignment are
            // carried over from the old geometry.
            return new WallGeom(oldGeom.refCurve, oldGeom.alignment, newData[0], newData[1]);
        }

        @Override
        protected double[] saveData(WallGeom geom) {
            return new double[] {geom.thickness, geom.height};
        }
    }
}
