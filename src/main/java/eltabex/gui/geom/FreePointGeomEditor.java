/*
 * Builds the panel that edits a free-point geometry: a 3D location, an orientation given as three
 * plain numbers, and a rotation with units. Two paths share the same fields. Load and save on a
 * collection move values to and from every selected geometry source through property accessors,
 * while load(FreePointLoc) and getFreePointLoc convert directly between the fields and a single
 * FreePointLoc. Each accessor writes by building a new FreePointGeom that copies the parts it does
 * not change.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.geom.FreePointLoc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.PropertyUtil;

/**
 * Gui for FreePointGeoms
 */
public class FreePointGeomEditor extends guiPanel implements IGeomEditor<FreePointGeom> {

  public FreePointGeomEditor() {
    this.setLayout(new GridBagLayout());

    int row = 0;

    // Labels
    final guiLabel propLab = new guiLabel(Intl.intl("Orientation"));
    final guiLabel rotationLab = new guiLabel(Intl.intl("Rotation") + ":");
    this.d_rotation = ValueFields.udFld(UnitSystem.getSource(29));

    // Main points
    this.d_locPanel = new Point3DPanel(Intl.intl("Location"));
    final guiLabel xLab = new guiLabel(Intl.intl("X") + ":");
    final guiLabel yLab = new guiLabel(Intl.intl("Y") + ":");
    final guiLabel zLab = new guiLabel(Intl.intl("Z") + ":");

    this.d_xOrien = new guiDoubleField();
    this.d_yOrien = new guiDoubleField();
    this.d_zOrien = new guiDoubleField();

    // The location panel is added at row 0; orientation follows on row 1 and rotation on row 2,
    // with the rotation field in column 2 so it lines up under the X field.
    this.d_locPanel.addToPanel(this, 0, row++);

    GridBagUtil.add(this, propLab, 0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
    GridBagUtil.add(this, xLab, 1, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
    GridBagUtil.add(this, this.d_xOrien, 2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
    GridBagUtil.add(this, yLab, 3, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
    GridBagUtil.add(this, this.d_yOrien, 4, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
    GridBagUtil.add(this, zLab, 5, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
    GridBagUtil.add(this, this.d_zOrien, 6, row++, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

    GridBagUtil.add(this, rotationLab, 0, row, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
    GridBagUtil.add(this, this.d_rotation, 2, row, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

    // Filling the fields from a default FreePointLoc gives a new panel starting values before any
    // selection is loaded.
    this.load(new FreePointLoc());
  } // ctor

  @Override
  public boolean validateData(final Collection<? extends IPyroGeomSrc> selObjs, final boolean batchEdit, final boolean creating) {
    return true;
  } // validateData

  @Override
  public guiPanel getPanel() { return this; }

  @Override
  public String getGeomName() { return Intl.intl("Location"); }

  @Override public int getNumFaces() { return 0; }
  @Override public String[] getFaceNames() { return null; }
  @Override public int[] getFaceOrder(final IGeomNode newNode) { return null; }

  @Override
  public void load(final Collection<? extends IPyroGeomSrc> selObjs) {
    // Location is read in Geometry.LU and orientation as unitless doubles, three components each,
    // across the whole selection.
    final UnitDouble[] loc = GeomGuiUtil.getDataVals(selObjs, new LocProp(), 3, Geometry.LU);
    final Double[] orien = GeomGuiUtil.getDoubleDataVals(selObjs, new OrientProp(), 3);

    Object rot = PropertyUtil.getProperty(new RotProp(), selObjs);
    // Anything other than a UnitDouble is replaced by null before it reaches the rotation field.
    if (!(rot instanceof UnitDouble)) {
      rot = null;
    }

    this.d_locPanel.setX(loc[0]);
    this.d_locPanel.setY(loc[1]);
    this.d_locPanel.setZ(loc[2]);

    this.d_xOrien.setValue(orien[0]);
    this.d_yOrien.setValue(orien[1]);
    this.d_zOrien.setValue(orien[2]);

    this.d_rotation.setValue((UnitDouble) rot);
  } // load

  @Override
  public void save(final Collection<? extends IPyroGeomSrc> selObjs) {
    final Point3DPanel pnl = this.d_locPanel;
    // Location, orientation and rotation are written to the selection one after another, each
    // through its own accessor, with the location given in Geometry.LU.
    final UnitDouble[] loc = { pnl.x(), pnl.y(), pnl.z() };
    final Double[] orien = { (Double) this.d_xOrien.getValue(), (Double) this.d_yOrien.getValue(), (Double) this.d_zOrien.getValue() };
    final UnitDouble rot = (UnitDouble) this.d_rotation.getValue();

    GeomGuiUtil.setDataVals(selObjs, new LocProp(), Geometry.LU, loc);
    GeomGuiUtil.setDoubleDataVals(selObjs, new OrientProp(), orien);
    PropertyUtil.setProperty(new RotProp(), rot, selObjs);
  }

  /**
   * Copies a single FreePointLoc into the fields without touching any selection, splitting the
   * orientation into its x, y and z components.
   */
  public void load(final FreePointLoc loc) {
    this.d_locPanel.load(loc.d_location);
    this.d_xOrien.setValue(loc.d_orientation.x);
    this.d_yOrien.setValue(loc.d_orientation.y);
    this.d_zOrien.setValue(loc.d_orientation.z);

    this.d_rotation.setValue(loc.d_rotation);
  }

  /**
   * Reverse of load(FreePointLoc); each orientation field is expected to hold a Double, because
   * every value is unboxed directly into the vector.
   */
  public FreePointLoc getFreePointLoc() {
    final UnitPoint3D loc = this.d_locPanel.save();
    final Vector3d orien = new Vector3d(
      ((Double) this.d_xOrien.getValue()).doubleValue(),
      ((Double) this.d_yOrien.getValue()).doubleValue(),
      ((Double) this.d_zOrien.getValue()).doubleValue()
    );
    return new FreePointLoc(loc, orien, (UnitDouble) this.d_rotation.getValue());
  }

  //
  // INTERNALS
  //

  private Point3DPanel d_locPanel;
  private ValueField<UnitDouble> d_rotation;
  /**
   * The orientation fields hold unitless doubles, unlike location and rotation, which carry units.
   */
  private guiDoubleField d_xOrien, d_yOrien, d_zOrien;

  /**
   * Rotation accessor: set keeps the location and orientation, swaps in the new rotation and wraps
   * the result in a fresh node from GeomNodeUtil.newNode.
   */
  private static class RotProp extends PropertyUtil.AProp<IPyroGeomSrc, UnitDouble> {
    public RotProp() { super(IPyroGeomSrc.class); }

    @Override
    public Object get(final IPyroGeomSrc obj) { return ((FreePointGeom)obj.getGeom().getLocalGeom()).loc.d_rotation; }
    @Override
    public void set(final IPyroGeomSrc obj, final UnitDouble val) {
      final FreePointGeom geom = (FreePointGeom) obj.getGeom().getLocalGeom();
      final FreePointLoc loc = new FreePointLoc(geom.loc.d_location, geom.loc.d_orientation, val);
      obj.setGeom(GeomNodeUtil.newNode(new FreePointGeom(loc)));
    }
  }

  /**
   * Maps the orientation vector to and from a three-element array: saveData copies x, y and z in
   * that order, and constructGeom rebuilds the geometry with data[0..2] as the new vector and the
   * old location and rotation.
   */
  private static class OrientProp extends GeomGuiUtil.AGeomProp<FreePointGeom> {
    @Override
    protected FreePointGeom constructGeom(final FreePointGeom geom, final double[] data) {
      final FreePointLoc newLoc = new FreePointLoc(geom.loc.d_location, new Vector3d(data[0], data[1], data[2]), geom.loc.d_rotation);
      return new FreePointGeom(newLoc);
    }

    @Override
    protected double[] saveData(final FreePointGeom geometry) {
      final FreePointLoc loc = geometry.loc;
      final double[] ret = new double[3];
      loc.d_orientation.get(ret);
      return ret;
    }
  } // class OrientProp

  /**
   * Same mapping for the location, with each coordinate expressed in Geometry.LU both when it is
   * read and when it is rebuilt into a UnitPoint3D.
   */
  private static class LocProp extends GeomGuiUtil.AGeomProp<FreePointGeom> {
    @Override
    protected FreePointGeom constructGeom(final FreePointGeom geom, final double[] data) {
      final FreePointLoc newLoc = new FreePointLoc(new UnitPoint3D(data[0], data[1], data[2], Geometry.LU), geom.loc.d_orientation, geom.loc.d_rotation);
      return new FreePointGeom(newLoc);
    } // constructGeom

    @Override
    protected double[] saveData(final FreePointGeom geometry) {
      final Unit lu = Geometry.LU;
      final FreePointLoc loc = geometry.loc;
      return new double[] {
        loc.d_location.x(lu),
        loc.d_location.y(lu),
        loc.d_location.z(lu)
      };
    } // saveData
  } // class LocProp

} // class FreePointGeomEditor
