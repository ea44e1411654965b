/*
 * Edits an axis-aligned rectangle through a plane chooser (X, Y or Z), the plane's coordinate and
 * a reused box-bounds editor, of which only the two in-plane axes are editable. The rectProp
 * adapter flattens a rectangle into six doubles (plane, plane value, then the rectangle's two-axis
 * min and max) and rebuilds it from them. GeomGuiUtil uses that adapter to move values between the
 * fields and a collection of geometry sources in load, save and validateData. Separately,
 * load(AARectangle), saveData and getBoundingBox work on a single rectangle or on the fields
 * alone. Every path maps the chosen plane to the box editor's min/max fields, indexed 0 = X, 1 =
 * Y, 2 = Z.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class AARectangleEditor extends guiPanel implements IGeomEditor<AARectangle>
{
  //------------------------------------------------------------------------------------------------------------------
  
  public static final String FACE_NAME = Intl.intl("Face");
  
  //------------------------------------------------------------------------------------------------------------------
  
  public static final int X_PLANE = 0;
  /**
   * Plane constants equal both the combo indexes of " X ", " Y ", " Z " and the byte kept in
   * AARectangle.d_plane, which is why load and save can pass one for the other; NO_PLANE has no
   * combo entry.
   */
  public static final int Y_PLANE = 1;
  public static final int Z_PLANE = 2;
  public static final int NO_PLANE = 3;

  //------------------------------------------------------------------------------------------------------------------
  
  private guiComboBox<String> d_planeCombo;  
  /**
   * Coordinate of the rectangle along the chosen plane's normal axis, e.g. x = 2 for an X plane.
   */
  private ValueField<UnitDouble> d_planeLoc;
  /**
   * Supplies three min and three max fields; selectPlane leaves only the pair for the two in-plane
   * axes enabled.
   */
  private AABoxGeomEditor d_boxGeomEditor;
  
  //------------------------------------------------------------------------------------------------------------------
  
  private final GeomGuiUtil.AGeomProp<AARectangle> rectProp = new GeomGuiUtil.AGeomProp<AARectangle>() {
    // Order is plane, plane value, min of first in-plane axis, min of second, max of first, max of
    // second; a Y-plane rectangle at y = 2 spanning x 0..1 and z 3..4 gives {1, 2, 0, 3, 1, 4}.
    protected double[] saveData(AARectangle geom)
    {
      return new double[] { geom.d_plane, geom.d_planeVal, geom.d_minx, geom.d_miny, geom.d_maxx, geom.d_maxy };
    }
    protected AARectangle constructGeom(AARectangle geom, double[] data)
    {
      // The plane is cast back to byte, and the flipped flag is carried over from the rectangle
      // being replaced, since it is not among the six values.
      return new AARectangle((byte)data[0], data[1], data[2], data[3], data[4], data[5], geom.flipped);
    }
  };
  
  //------------------------------------------------------------------------------------------------------------------
  
  public AARectangleEditor(boolean nullAllowed)
  {
    this.setLayout(new GridBagLayout());

    this.d_boxGeomEditor = new AABoxGeomEditor(nullAllowed, true);
    
    guiLabel planeLabel = new guiLabel(Intl.intl("Plane"));
    this.d_planeCombo = new guiComboBox<String>(new Object[] { " X ", " Y ", " Z " });
    this.d_planeCombo.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e)
      {
        // A selected index of -1, with nothing chosen, falls to NO_PLANE, so every bound field is
        // disabled.
        int sel = d_planeCombo.getSelectedIndex();
        if (sel == 0) {
          selectPlane(X_PLANE);
        } else if (sel == 1) {
          selectPlane(Y_PLANE);
        } else if (sel == 2) {
          selectPlane(Z_PLANE);
        } else {
          selectPlane(NO_PLANE);
        }
      }
    });
    guiLabel equalsLabel = new guiLabel("=");
    // Starts at 0 m; nullAllowed lets the field be empty, which load relies on when the sources
    // give no plane.
    this.d_planeLoc = newField(nullAllowed, 0.0, SI.METER);
    
    guiPanel planePanel = new guiPanel(new GridBagLayout());
    // The plane row (label, combo, "=", value field) sits in its own panel at row 0, above the
    // "Bounds" separator at row 1 and the bounds panel at row 2.
    GridBagUtil.add(planePanel, planeLabel, 0, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
    GridBagUtil.add(planePanel, d_planeCombo, 1, 0, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
    GridBagUtil.add(planePanel, equalsLabel, 2, 0, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
    GridBagUtil.add(planePanel, d_planeLoc, 3, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);

    GridBagUtil.add(this, planePanel, 0, 0, 6, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);

    //set up bounds panel

    TitleSeparator seperator = new TitleSeparator(Intl.intl("Bounds"));
    guiPanel boundsPanel = this.d_boxGeomEditor.getPanel();
    
    GridBagUtil.add(this, seperator, 0, 1, 6, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
                    GridBagConstraints.WEST);
    GridBagUtil.add(this, boundsPanel, 0, 2, 6, 1, 0, 12, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
                    GridBagConstraints.WEST);

    // Add glue
    GridBagUtil.addGlue(this);

    // Force something to be selected
    this.selectPlane(X_PLANE);
  }

  private static ValueField<UnitDouble> newField(boolean nullAllowed, double initVal, Unit units)
  {
    ValueField<UnitDouble> ch = ValueFields.udFld(new UnitDouble(initVal, units), UnitSystem.getSource(0));
    ch.setColumns(8);
    ch.setNullAllowed(nullAllowed);
    return ch;
  }

  //------------------------------------------------------------------------------------------------------------------
  
  public String getGeomName()
  {
    return Intl.intl("Rectangle");
  }

  public guiPanel getPanel()
  {
    return this;
  }

  public String[] getFaceNames()
  {
    return new String[] { FACE_NAME };
  }

  public int getNumFaces()
  {
    return 1;
  }

  /**
   * No face reordering is offered; callers get null.
   */
  public int[] getFaceOrder(IGeomNode currentGeometryNode)
  {
    return null;
  }

  public guiComboBox<String> getPlaneCB()
  {
    return this.d_planeCombo;
  }

  public void setEnabled(boolean v)
  {
    // After enabling, the per-plane rule is applied again so that the plane's own axis stays
    // disabled instead of turning editable with the rest.
    super.setEnabled(v);
    if (v) {
      this.selectPlane(this.d_planeCombo.getSelectedIndex());
    }
  }

  /**
   * Disables all six bound fields first, then enables the two axes lying in the plane; for Y_PLANE
   * that is X (index 0) and Z (index 2), since Y is given by the plane value. NO_PLANE or any
   * other value matches no case and leaves all disabled.
   */
  public void selectPlane(int which)
  {
    ValueField<UnitDouble>[] min = this.d_boxGeomEditor.getMinFields();
    ValueField<UnitDouble>[] max = this.d_boxGeomEditor.getMaxFields();

    // Disable all of them (for subsequent over-rides)
    for (int i = 0; i < min.length; i++) {
      min[i].setEnabled(false);
    }
    for (int i = 0; i < max.length; i++) {
      max[i].setEnabled(false);
    }

    // Over-ride particular ones
    switch (which) {
    case X_PLANE: {
      min[1].setEnabled(true);
      max[1].setEnabled(true);
      min[2].setEnabled(true);
      max[2].setEnabled(true);
      break;
    }
    case Y_PLANE: {
      min[0].setEnabled(true);
      max[0].setEnabled(true);
      min[2].setEnabled(true);
      max[2].setEnabled(true);
      break;
    }
    case Z_PLANE: {
      min[0].setEnabled(true);
      max[0].setEnabled(true);
      min[1].setEnabled(true);
      max[1].setEnabled(true);
      break;
    }
    }

    this.revalidate();
  }

  public boolean validateData(Collection<? extends IPyroGeomSrc> data, boolean quick, boolean fail)
  {
    // The superclass check runs first; a failure there stops before any min/max pair is checked.
    if (!super.validateData(quick, fail)) {
      return false;
    }

    int plane = this.d_planeCombo.getSelectedIndex();
    // Each axis is validated only when it lies in the chosen plane; with nothing selected (-1) all
    // three flags are false and only the superclass check applies.
    boolean doX = (plane == Y_PLANE || plane == Z_PLANE);
    boolean doY = (plane == X_PLANE || plane == Z_PLANE);
    boolean doZ = (plane == X_PLANE || plane == Y_PLANE);

    ValueField<UnitDouble>[] min = this.d_boxGeomEditor.getMinFields();
    ValueField<UnitDouble>[] max = this.d_boxGeomEditor.getMaxFields();

    if (doX) {
      // X is never the plane's normal here, and in the Y and Z planes it is the first in-plane
      // axis, so it maps to rectProp values 2 (min) and 4 (max).
      if (!GeomGuiUtil.validateMinMax(this.getParent(), min[0], max[0], Intl.intl("Min X"), Intl.intl("Max X"),
                                      false, this.rectProp, 2, 4, data, quick, fail)) {
        return false;
      }
    }
    if (doY) {
      // Y is the first in-plane axis of an X plane (values 2 and 4) but the second of a Z plane
      // (values 3 and 5).
      int minIndex = (plane == X_PLANE ? 2 : 3);
      int maxIndex = minIndex + 2;
      if (!GeomGuiUtil.validateMinMax(this.getParent(), min[1], max[1], Intl.intl("Min Y"), Intl.intl("Max Y"),
                                      false, this.rectProp, minIndex, maxIndex, data, quick, fail)) {
        return false;
      }
    }
    if (doZ) {
      // Z is always the second in-plane axis where it applies, so it maps to values 3 and 5.
      if (!GeomGuiUtil.validateMinMax(this.getParent(), min[2], max[2], Intl.intl("Min Z"), Intl.intl("Max Z"),
                                      false, this.rectProp, 3, 5, data, quick, fail)) {
        return false;
      }
    }

    return true;
  }

  public void load(Collection<? extends IPyroGeomSrc> data)
  {
    // { (double)d_plane, d_planeVal, d_minx, d_miny, d_maxx, d_maxy };
    UnitDouble[] loc = GeomGuiUtil.getDataVals(data, this.rectProp, 6, Geometry.LU);

    // A null plane value clears the combo, the plane field and the whole box editor.
    if (loc[0] == null) {
      this.d_planeCombo.setSelectedItem(null);
      this.d_planeLoc.setValue(null);
      this.d_boxGeomEditor.load((AABoxGeom)null);
    } else {
      // The plane is recovered by truncating the unit value to a byte. selectPlane is called
      // explicitly, so the enabled fields match even if setting the index raises no item event.
      byte planeInt = (byte)loc[0].getValueNoUnit();
      this.d_planeLoc.setValue(loc[1]);

      ValueField<UnitDouble>[] min = this.d_boxGeomEditor.getMinFields();
      ValueField<UnitDouble>[] max = this.d_boxGeomEditor.getMaxFields();

      switch (planeInt) {
      case 0: {
        this.d_planeCombo.setSelectedIndex(X_PLANE);
        this.selectPlane(X_PLANE);
        // The six values hold only two axes; the plane's own axis in the box editor is left as it
        // was.
        min[1].setValue(loc[2]);
        min[2].setValue(loc[3]);
        max[1].setValue(loc[4]);
        max[2].setValue(loc[5]);
        break;
      }
      case 1: {
        this.d_planeCombo.setSelectedIndex(Y_PLANE);
        this.selectPlane(Y_PLANE);
        min[0].setValue(loc[2]);
        min[2].setValue(loc[3]);
        max[0].setValue(loc[4]);
        max[2].setValue(loc[5]);
        break;
      }
      case 2: {
        this.d_planeCombo.setSelectedIndex(Z_PLANE);
        this.selectPlane(Z_PLANE);
        min[0].setValue(loc[2]);
        min[1].setValue(loc[3]);
        max[0].setValue(loc[4]);
        max[1].setValue(loc[5]);
        break;
      }
      }
    }
  }

  /**
   * Writes the fields back into every source in data, using the same plane-to-field mapping as
   * load.
   */
  public void save(Collection<? extends IPyroGeomSrc> data)
  {
    Object plane = this.d_planeCombo.getSelectedItem();
    // With no plane chosen, nothing is written and the sources keep their rectangles.
    if (plane == null) {
      return;
    }

    ValueField<UnitDouble>[] min = this.d_boxGeomEditor.getMinFields();
    ValueField<UnitDouble>[] max = this.d_boxGeomEditor.getMaxFields();

    // The combo index doubles as the stored plane byte; minX/minY name the first and second
    // in-plane axes, not the world X and Y.
    byte planeInt = (byte)this.d_planeCombo.getSelectedIndex();
    ValueField<UnitDouble> minX;
    ValueField<UnitDouble> maxX;
    ValueField<UnitDouble> minY;
    ValueField<UnitDouble> maxY;

    switch (planeInt) {
    case X_PLANE: {
      planeInt = 0;
      minX = min[1];
      minY = min[2];
      maxX = max[1];
      maxY = max[2];
      break;
    }
    case Y_PLANE: {
      planeInt = 1;
      minX = min[0];
      minY = min[2];
      maxX = max[0];
      maxY = max[2];
      break;
    }
    case Z_PLANE: {
      planeInt = 2;
      minX = min[0];
      minY = min[1];
      maxX = max[0];
      maxY = max[1];
      break;
    }
    default: {
      // Unreachable while the combo holds its three entries and one is selected.
      assert false;
      // Keep compiler happy.
      maxY = null;
      maxX = null;
      minY = null;
      minX = null;
      break;
    }
    }

    // The plane index is wrapped as a UnitDouble in Geometry.LU so that all six values pass
    // through one uniform call, in rectProp's order.
    GeomGuiUtil.setDataVals(data, this.rectProp, Geometry.LU, new UnitDouble(planeInt, Geometry.LU), this.d_planeLoc
      .getValue(), minX.getValue(), minY.getValue(), maxX.getValue(), maxY.getValue());
  }

  public void load(AARectangle geom)
  {
    // The plane value is taken as already in Geometry.LU.
    this.d_planeLoc.setValue(new UnitDouble(geom.d_planeVal, Geometry.LU));

    // The rectangle's bounding box fills all three axes of the box editor, including the plane
    // axis, whose fields stay disabled.
    AABoxGeom box = new AABoxGeom(geom.getBoundingBox(new AABox()));
    this.d_boxGeomEditor.load(box);

    if (geom.d_plane == 0) {
      this.d_planeCombo.setSelectedIndex(X_PLANE);
    } else if (geom.d_plane == 1) {
      this.d_planeCombo.setSelectedIndex(Y_PLANE);
    } else {
      this.d_planeCombo.setSelectedIndex(Z_PLANE);
    }
  }

  /**
   * Builds one rectangle from the fields; the pair of in-plane flags picks the plane byte and
   * which two box components become the rectangle's axes.
   */
  public AARectangle saveData()
  {
    int plane = this.d_planeCombo.getSelectedIndex();
    boolean doX = (plane == Y_PLANE || plane == Z_PLANE);
    boolean doY = (plane == X_PLANE || plane == Z_PLANE);
    boolean doZ = (plane == X_PLANE || plane == Y_PLANE);

    AABoxGeom box = this.d_boxGeomEditor.save();
    Point3d origin = box.min;
    Point3d boundary = box.max;
    
    double po = ((UnitDouble)this.d_planeLoc.getValue()).getValue(Geometry.LU);
    
    // X and Y in plane means a Z plane, stored as byte 2 with x and y as its axes; Y and Z means
    // an X plane (byte 0) using y and z.
    if( doX && doY )
      return new AARectangle((byte)2, po, origin.x, origin.y,
                  boundary.x, boundary.y, false);
    if( doY && doZ )
      return new AARectangle((byte)0, po, origin.y, origin.z,
                  boundary.y, boundary.z, false);
    
    // doX && doZ
    return new AARectangle((byte)1, po, origin.x, origin.z,
                boundary.x, boundary.z, false);
  }

  /**
   * Returns a flat box whose coordinate on the plane axis is the plane value at both corners; any
   * missing part yields null.
   */
  public UnitAABox getBoundingBox()
  {
    ValueField<UnitDouble>[] min = this.d_boxGeomEditor.getMinFields();
    if( min == null )
      return null;
    ValueField<UnitDouble>[] max = this.d_boxGeomEditor.getMaxFields();
    if( max == null )
      return null;
    
    int selected = this.d_planeCombo.getSelectedIndex();
    // Rejects -1 (no selection) and any index past Z_PLANE.
    if( selected < X_PLANE || Z_PLANE < selected )
      return null;
    
    UnitDouble po = (UnitDouble)this.d_planeLoc.getValue();
    if( po == null )
      return null;
    
    try {
      switch( selected ) {
        case X_PLANE:
          // For an X plane at x = 2 with y 0..1 and z 3..4, the corners are (2, 0, 3) and (2, 1,
          // 4).
          return new UnitAABox(
              new UnitPoint3D(po, min[1].getValue(), min[2].getValue()),
              new UnitPoint3D(po, max[1].getValue(), max[2].getValue()));
        case Y_PLANE:
          return new UnitAABox(
              new UnitPoint3D(min[0].getValue(), po, min[2].getValue()),
              new UnitPoint3D(max[0].getValue(), po, max[2].getValue()));
        case Z_PLANE:
          return new UnitAABox(
              new UnitPoint3D(min[0].getValue(), min[1].getValue(), po),
              new UnitPoint3D(max[0].getValue(), max[1].getValue(), po));
      }
    } catch (NullPointerException e) {
      // Some of the components of the bounding box were null.
    }
    
    return null;
  }
}
