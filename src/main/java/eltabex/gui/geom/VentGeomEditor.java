/*
 * Swing panel that edits the geometry of one or more vents: the rectangle through an embedded
 * AARectangleEditor, plus the normal direction, the center point and an optional circular radius.
 * load reads each value through a PropertyUtil property object across the whole collection and
 * fills the widgets from it. save writes the rectangle first, then pushes the normal, center point
 * and radius back through the same property objects. The normal combo's item set follows the
 * rectangle's plane combo. An UpdateCpStatusListener, attached only by load, keeps the center
 * point preview in step with both the center point type and rectangle edits.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.geom.Vent;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.PropertyUtil;

public class VentGeomEditor extends guiPanel implements IGeomEditor<Vent.VentGeom>
{
    public static final String FACE_NAME = Intl.intl("Face");

    /**
     * Combo positions shared by all three axis arrays: 0 is automatic, 1 the negative direction
     * and 2 the positive one; getNormalIx and getNormal convert between these positions and
     * vectors.
     */
    private static final int NORMALIX = 0;
    private static final int NEGIX = 1;
    private static final int POSIX = 2;
    /**
     * Item values only drive NormalListCellRenderer: the sign gives the direction and the
     * magnitude the axis (1 X, 2 Y, 3 Z), so this array renders as Automatic, -X, +X.
     */
    private final Integer[] d_aiXNormals = new Integer[] {new Integer(NORMALIX),
                                                          new Integer(-NEGIX),
                                                          new Integer(1)};
    /**
     * Same layout for the Y plane: 0, -2 and 2 render as Automatic, -Y and +Y.
     */
    private final Integer[] d_aiYNormals = new Integer[] {new Integer(NORMALIX),
                                                          new Integer(-NEGIX-1),
                                                          new Integer(2)};
    private final Integer[] d_aiZNormals = new Integer[] {new Integer(NORMALIX),
                                                          new Integer(-NEGIX-2),
                                                          new Integer(3)};

    /**
     * Its items are swapped among the three arrays above whenever the rectangle's plane changes.
     */
    private final guiComboBox<Integer> d_cbNormal;
    private final AARectangleEditor d_rectEditor;

    private final ValueField<UnitDouble> d_radiusEditor;

    private final guiCheckBox d_enableCircular;

    /**
     * AUTO takes the center from the rectangle and CUSTOM from d_cpPoint; the selection is null
     * when load gets a value for several vents that is neither null nor a UnitPoint3D.
     */
    private guiComboBox<CenterPointType> d_cpType;
    private Point3DPanel d_cpPoint;
    private final UpdateCpStatusListener d_updateCpStatus;

    /**
     * get turns a null normal into the zero vector, which load maps to the Automatic entry; set
     * builds a new VentGeom from the old local node, copying its center point, louver and radius
     * and swapping only the normal.
     */
    private final PropertyUtil.IProp normalProp = new PropertyUtil.AProp<IPyroGeomSrc,Vector3d>(IPyroGeomSrc.class) {
        @Override public Object get(IPyroGeomSrc ent) {
            final Vent.VentGeom vRootNode = (Vent.VentGeom) ent.getGeom().getLocalGeom();
            return vRootNode.normal == null ? GeomConstants.VEC3D_ZERO : vRootNode.normal;
        }

        @Override public void set(IPyroGeomSrc ent, Vector3d newNormal) {
            final Vent.VentGeom vRootNode = (Vent.VentGeom) ent.getGeom().getLocalGeom();
            ent.setGeom(GeomNodeUtil.newNode(new Vent.VentGeom(
                    vRootNode,
                    newNormal,
                    vRootNode.centerPoint,
                    vRootNode.louver,
                    vRootNode.radius)));
        }
    };

    /**
     * Goes through Vent's own accessors, so each object must be a Vent or the cast fails; save
     * writes null here to mean automatic.
     */
    private final PropertyUtil.IProp originProp = new PropertyUtil.AProp<IPyroGeomSrc,UnitPoint3D>(IPyroGeomSrc.class) {
        @Override public Object get(IPyroGeomSrc cObj) {
            return ((Vent)cObj).getCenterPoint();
        }

        @Override public void set(IPyroGeomSrc cObj,UnitPoint3D v) {
            ((Vent)cObj).setCenterPoint(v);
        }
    };

    private final PropertyUtil.IProp defOriginProp = new PropertyUtil.AProp<IPyroGeomSrc,UnitPoint3D>(IPyroGeomSrc.class) {
        @Override public Object get(IPyroGeomSrc cObj) {
            return ((Vent)cObj).getDefaultCenterPoint();
        }

        @Override public void set(IPyroGeomSrc cObj,UnitPoint3D v) {}
    };

    /**
     * The stored radius comes from the widgets: the field value when Circular Vent is checked,
     * otherwise null, which load reads back as a non-circular vent.
     */
    private final PropertyUtil.IProp radiusProp = new PropertyUtil.AProp<IPyroGeomSrc,UnitDouble>(IPyroGeomSrc.class) {
        
        @Override
        public void set(IPyroGeomSrc ent, UnitDouble newRadius) {
            final Vent.VentGeom vRootNode = (Vent.VentGeom) ent.getGeom().getLocalGeom();
            ent.setGeom(GeomNodeUtil.newNode(new Vent.VentGeom(
                    vRootNode,
                    vRootNode.normal,
                    vRootNode.centerPoint,
                    vRootNode.louver,
                    (d_enableCircular.isSelected() ? (UnitDouble) d_radiusEditor.getValue() : null))));
        }

        @Override
        public Object get(IPyroGeomSrc ent) {
            final Vent.VentGeom vRootNode = (Vent.VentGeom) ent.getGeom().getLocalGeom();
            return vRootNode.radius;
        }
    };

    public VentGeomEditor()
    {
        super(new GridBagLayout());

        d_cbNormal=new guiComboBox<Integer>(d_aiXNormals);
        d_cbNormal.setRenderer(new NormalListCellRenderer());

        d_rectEditor=new AARectangleEditor(true);

        // On a plane change the normal list is swapped to that plane's axis while the position is
        // kept, so +X at index 2 becomes +Y when the plane moves to index 1.
        d_rectEditor.getPlaneCB().addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent itemEvent) {
                    final int ix= d_cbNormal.getSelectedIndex();
                    final int planeIx=d_rectEditor.getPlaneCB().getSelectedIndex();
                    if (planeIx==0)
                        d_cbNormal.setItems(d_aiXNormals);
                    else if (planeIx==1)
                        d_cbNormal.setItems(d_aiYNormals);
                    else
                        d_cbNormal.setItems(d_aiZNormals);
                    d_cbNormal.setSelectedIndex(ix);
                }
            }
        );

        d_cpPoint = new Point3DPanel("",true);
        guiLabel lbl_cp = new guiLabel(Intl.intl("Center Point:"));
        lbl_cp.setToolTipText(Intl.intl("XYZ"));

        // AUTO derives the center from the rectangle; CUSTOM lets the user type it into d_cpPoint.
        d_cpType = new guiComboBox(new Object[]
            {
                CenterPointType.AUTO,
                CenterPointType.CUSTOM
            }
        );

        d_cpType.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus) {
                super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
                if (value==CenterPointType.AUTO)
                    setText(Intl.intl("Auto"));
                if (value==CenterPointType.CUSTOM)
                    setText(Intl.intl("Custom"));
                return this;
            }
        });

        d_updateCpStatus = new UpdateCpStatusListener();

        // Radius field is constrained by DoubleVR.above(0, true), so it takes only values above
        // zero as that range defines them.
        d_radiusEditor=ValueFields.udFld(DoubleVR.above(0d,true),SIUS.unit(0),UnitSystem.getSource(0));

        d_enableCircular = new guiCheckBox(Intl.intl("Circular Vent"));

        guiLabel lbl_dir=new guiLabel(Intl.intl("Normal Direction:"));
        guiLabel lbl_rad=new guiLabel(Intl.intl("Radius:"));

        LinkStatus.link(d_enableCircular,new Component[] {lbl_rad,d_radiusEditor});

        // Normal Direction [cbNormal]
        GridBagUtil.add(this,lbl_dir, 0,0, 1,1, 0,0, 6,12, 0,0.0,0.0,GridBagConstraints.WEST);
        GridBagUtil.add(this,d_cbNormal,  1,0, 1,1, 0,0, 6,0, 0,0.0,0.0,GridBagConstraints.WEST);

        // Area
        GridBagUtil.add(this,d_rectEditor,  0,1, 2,1, 0,0, 6,0, 0,1.0,0.0,GridBagConstraints.WEST);

        // Center point
        GridBagUtil.add(this, lbl_cp, 0,3, 1,1, 0,0, 6,12, 0,0.0,0.0,GridBagConstraints.WEST);
        GridBagUtil.add(this, d_cpType,1,3, 1,1, 0,0, 6,0, 0,0.0,0.0,GridBagConstraints.WEST);
        GridBagUtil.add(this, d_cpPoint,0,4, 2,1, 0,0, 0,0, 0,0.0,0.0,GridBagConstraints.WEST);

        // Radius
        GridBagUtil.add(this,d_enableCircular,  0,5, 2,1, 0,0, 6,0, 0,0.0,0.0,GridBagConstraints.WEST);
        GridBagUtil.add(this,lbl_rad,  0,6, 1,1, 0,12, 6,12, 0,0.0,0.0,GridBagConstraints.WEST);
        GridBagUtil.add(this,d_radiusEditor,  1,6, 1,1, 0,0, 6,0, 0,0.0,0.0,GridBagConstraints.WEST);

        GridBagUtil.addGlue(this);
    }

    /**
     * A vent has a single face, so getNumFaces returns 1 and getFaceOrder supplies no ordering
     * (null).
     */
    public String[] getFaceNames() {
        return new String[] {FACE_NAME};
    }

    public int getNumFaces() {
        return 1;
    }

    public int[] getFaceOrder(IGeomNode node) {
        return null;
    }

    public String getGeomName() {
        return Intl.intl("Vent Geometry");
    }

    public guiPanel getPanel()
    {
        return this;
    }

    /**
     * Only the rectangle is checked; the normal, center point and radius always pass.
     */
    public boolean validateData(Collection<? extends IPyroGeomSrc> objs,boolean bStopAtFirst,boolean bCheckConstraints)
    {
        if (!d_rectEditor.validateData(objs,bStopAtFirst,bCheckConstraints))
            return false;

        return true;
    }

    public void load(Collection<? extends IPyroGeomSrc> objs)
    {
        // Loads the rectangle first so the plane combo is set before getNormalIx reads it to map
        // the stored normal to a combo index.
        d_rectEditor.load(objs);

        Object normal = PropertyUtil.getProperty(normalProp,objs);
        // Any result that is not a Vector3d becomes a blank selection, which the renderer shows as
        // empty text.
        if (!(normal instanceof Vector3d))
                normal = null;
        if (normal == null)
            d_cbNormal.setSelectedItem(null);
        else if (normal.equals(GeomConstants.VEC3D_ZERO))
            d_cbNormal.setSelectedIndex(0);
        else
        {
            // Only the sign along the plane's axis matters: with plane 0 (X), a normal of (1,0,0)
            // gives POSIX and (-1,0,0) gives NEGIX.
            Vector3d normal_vec3d=(Vector3d)normal;
            d_cbNormal.setSelectedIndex(getNormalIx(normal_vec3d));
        }

        final Object cpv = PropertyUtil.getProperty(originProp,objs);
        // With one vent the value is expected to be null (automatic) or a point; with several, any
        // other result leaves the type combo blank and the point empty.
        if (objs.size() == 1) {
            if (cpv==null) {
                d_cpType.setSelectedItem(CenterPointType.AUTO);
                d_cpPoint.load(null);
            } else
                if (cpv instanceof UnitPoint3D) {
                    d_cpType.setSelectedItem(CenterPointType.CUSTOM);
                    d_cpPoint.load((UnitPoint3D) cpv);
                } else
                    assert false;
        } else {
            if (cpv==null) {
                d_cpType.setSelectedItem(CenterPointType.AUTO);
                d_cpPoint.load(null);
            } else if (cpv instanceof UnitPoint3D) {
                d_cpType.setSelectedItem(CenterPointType.CUSTOM);
                d_cpPoint.load((UnitPoint3D)cpv);
            } else {
                d_cpType.setSelectedItem(null);
                d_cpPoint.load(null);
            }
        }

        // Sets editability and, for AUTO, replaces the loaded point with the rectangle's center.
        updateCpStatus();

        // Removing before adding keeps a single item listener across repeated loads;
        // Observable.addObserver already skips an observer it holds.
        d_cpType.removeItemListener(d_updateCpStatus);
        d_cpType.addItemListener(d_updateCpStatus);
        d_rectEditor.getComm().addObserver(d_updateCpStatus);

        Object radius = PropertyUtil.getProperty(radiusProp,objs);
        // A result that is not a UnitDouble is handled like no radius.
        if (!(radius instanceof UnitDouble))
                radius = null;
        if (radius == null) {
            d_enableCircular.setSelected(false);
            // No radius: the box is unchecked and the field shows 0 in the application's length
            // unit as a placeholder.
            d_radiusEditor.setValue(new UnitDouble(0.0, EltaBex.getApp().getUnitSystem().getLengthUnit()));
        } else {
            d_enableCircular.setSelected(true);
            d_radiusEditor.setValue((UnitDouble)radius);
        }
    }

    /**
     * The point is editable only for CUSTOM. For AUTO the shown point is a preview: when the
     * rectangle validates, its bounding box center is loaded, e.g. a box from (0,0,0) to (2,4,0)
     * shows (1,2,0); an invalid rectangle leaves the previous point.
     */
    private void updateCpStatus() {
        d_cpPoint.setEditable(d_cpType.getSelectedItem()==CenterPointType.CUSTOM);
        if (d_cpType.getSelectedItem()==CenterPointType.AUTO && d_rectEditor.validateData(false,false)) {
            UnitAABox b=d_rectEditor.getBoundingBox();
            if (b!=null)
                d_cpPoint.load(b.getCenter());
        }
    }

    /* Returns the normal combo box index (NEGIX or POSIX) for the given normal,
       based on the axis of the currently selected rectangle plane, or -1 if no plane is selected. */
    private int getNormalIx(Vector3d vNormal)
    {
        switch (d_rectEditor.getPlaneCB().getSelectedIndex())
        {
            case 0: return vNormal.x>0 ? POSIX : NEGIX;
            case 1: return vNormal.y>0 ? POSIX : NEGIX;
            case 2: return vNormal.z>0 ? POSIX : NEGIX;
            default: return -1;
        }
    }

    /**
     * Inverse of getNormalIx: index 0 yields the zero vector whatever the plane; 1 and 2 give the
     * negative or positive unit vector along the plane's axis, and null when no plane is selected.
     */
    private Vector3d getNormal(int ix)
    {
        if (ix==NORMALIX) return GeomConstants.VEC3D_ZERO;
        switch (d_rectEditor.getPlaneCB().getSelectedIndex())
        {
            case 0: return ix==POSIX ? GeomConstants.VEC3D_XPOS : GeomConstants.VEC3D_XNEG;
            case 1: return ix==POSIX ? GeomConstants.VEC3D_YPOS : GeomConstants.VEC3D_YNEG;
            case 2: return ix==POSIX ? GeomConstants.VEC3D_ZPOS : GeomConstants.VEC3D_ZNEG;
            default: return null;
        }
    }

    public void save(Collection<? extends IPyroGeomSrc> objs)
    {
        // normalProp and radiusProp copy the current local node, so saving the rectangle first
        // keeps its changes in the node they rebuild.
        d_rectEditor.save(objs);

        int ix=d_cbNormal.getSelectedIndex();
        // A blank normal (index -1) leaves the stored normals untouched.
        if (ix>=0)
        {
            Vector3d normal=getNormal(ix);
            if (normal != null) {
                // Automatic is stored as null, which normalProp.get reads back as the zero vector.
                if (normal.equals(GeomConstants.VEC3D_ZERO)) normal=null;
                PropertyUtil.setProperty(normalProp,normal,objs);
            }
        }

        // A blank type leaves the center points as they are; AUTO stores null; CUSTOM stores the
        // typed point only when d_cpPoint yields one.
        if (d_cpType.getSelectedItem()!=null) {
            if (d_cpType.getSelectedItem()==CenterPointType.AUTO)
                PropertyUtil.setProperty(originProp,null,objs);
            else if (d_cpType.getSelectedItem()==CenterPointType.CUSTOM) {
                UnitPoint3D up=d_cpPoint.save();
                if (up != null)
                    PropertyUtil.setProperty(originProp, up, objs);
            }
        }

        // The radius is always written; radiusProp.set picks the field value or null according to
        // the checkbox.
        UnitDouble radius=(UnitDouble)d_radiusEditor.getValue();
        PropertyUtil.setProperty(radiusProp, radius, objs);
    }

    private enum CenterPointType {
        AUTO, CUSTOM
    }

    /**
     * Labels each item by sign and axis: 0 is Automatic, -1/1 are X, -2/2 are Y and -3/3 are Z;
     * null shows empty text.
     */
    private class NormalListCellRenderer extends DefaultListCellRenderer
    {
        public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus)
        {
            JLabel c=(JLabel)super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
            if (value==null)
                c.setText("");
            else
                switch (((Integer)value).intValue())
                {
                    case NORMALIX:
                    c.setText(Intl.intl("Automatic (Recommended)"));
                    break;

                    case -1: c.setText("-X"); break;

                    case -2: c.setText("-Y"); break;

                    case -3: c.setText("-Z"); break;

                    case 1: c.setText("+X"); break;

                    case 2: c.setText("+Y"); break;

                    case 3: c.setText("+Z"); break;
                }
            return c;
        }
    }

    /**
     * One listener serves both center point type changes and rectangle edits (through the
     * rectangle editor's Observable), and each recomputes the center point status.
     */
    private class UpdateCpStatusListener implements ItemListener, Observer {
        public void itemStateChanged(ItemEvent ie) {
            updateCpStatus();
        }

        public void update(Observable o,Object obj) {
            updateCpStatus();
        }
    }

}
