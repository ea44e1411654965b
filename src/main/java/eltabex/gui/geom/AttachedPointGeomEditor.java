/*
 * Edits a point attached to a solid: its location, the solid's face normal as three plain numbers,
 * and a rotation. Three property adapters each read one part of an AttachedPointGeom and build a
 * new geometry with only that part replaced, keeping the other two. load and save move the fields
 * to and from a collection of geometry sources through GeomGuiUtil and PropertyUtil.
 * load(AttachedPointLoc) and getAttachedPointLoc do the same for one location object without any
 * sources. The constructor fills the fields from a default location.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.devices.AttachedPointGeom;
import eltabex.domain.geom.AttachedPointLoc;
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

public class AttachedPointGeomEditor extends guiPanel
  implements IGeomEditor<AttachedPointGeom>
{
  ///////////////////////////////////
  // member variables
  ///////////////////////////////////
  private Point3DPanel d_locPanel;
  private ValueField<UnitDouble> d_rotation;
  /**
   * Normal components are unitless doubles, unlike the location and rotation.
   */
  private guiDoubleField d_xOrien;
  private guiDoubleField d_yOrien;
  private guiDoubleField d_zOrien;

  /**
   * Rotation adapter for PropertyUtil; it reads and writes the rotation of the source's local
   * geometry, which must be an AttachedPointGeom.
   */
  private static class RotProp extends PropertyUtil.AProp<IPyroGeomSrc,UnitDouble>
  {
    public RotProp()
    {
      super(IPyroGeomSrc.class);
    }
    
    public Object get(IPyroGeomSrc src)
    {
      AttachedPointGeom geom = (AttachedPointGeom)src.getGeom().getLocalGeom();
      return geom.loc.d_rotation;
    }

    public void set(IPyroGeomSrc src, UnitDouble value)
    {
      AttachedPointGeom oldGeom = (AttachedPointGeom)src.getGeom().getLocalGeom();
      AttachedPointLoc loc = new AttachedPointLoc(oldGeom.loc.d_location,
                                                  oldGeom.loc.d_faceNormal,
                                                  value);
      // The source gets a freshly created node wrapping the new geometry, rather than having its
      // current geometry changed in place.
      src.setGeom(GeomNodeUtil.newNode(new AttachedPointGeom(loc)));
    }
  }
  
  /**
   * Flattens the location into three doubles in Geometry.LU and rebuilds it in that same unit,
   * keeping the normal and rotation.
   */
  private static class LocProp extends GeomGuiUtil.AGeomProp<AttachedPointGeom>
  {
    protected double[] saveData(AttachedPointGeom geom)
    {
      Unit lu = Geometry.LU;
      AttachedPointLoc loc = geom.loc;
      return new double[] { loc.d_location.x(lu), loc.d_location.y(lu), loc.d_location.z(lu) };
    }
    protected AttachedPointGeom constructGeom(AttachedPointGeom geom, double[] data)
    {
      AttachedPointLoc loc = new AttachedPointLoc(new UnitPoint3D(data[0],
                                                                  data[1],
                                                                  data[2],
                                                                  Geometry.LU),
                                                  geom.loc.d_faceNormal,
                                                  geom.loc.d_rotation);
      return new AttachedPointGeom(loc);
    }
  }
  
  private static class OrientProp extends GeomGuiUtil.AGeomProp<AttachedPointGeom>
  {
    protected double[] saveData(AttachedPointGeom geom)
    {
      AttachedPointLoc loc = geom.loc;
      double[] ret = new double[3];
      // Vector3d.get fills the array with x, y and z in that order.
      loc.d_faceNormal.get(ret);
      return ret;
    }

    protected AttachedPointGeom constructGeom(AttachedPointGeom geom, double[] data)
    {
      // Replaces only the normal; location and rotation come from the geometry passed in.
      AttachedPointLoc loc = new AttachedPointLoc(geom.loc.d_location,
                                                  new Vector3d(data[0], data[1], data[2]),
                                                  geom.loc.d_rotation);
      return new AttachedPointGeom(loc);
    }
  }
  
  ///////////////////////////////////
  // constructors
  ///////////////////////////////////
  public AttachedPointGeomEditor()
  {
    this.setLayout(new GridBagLayout());

    // Row 0 holds the location panel, row 1 the normal label and the X/Y/Z label-field pairs in
    // columns 1 to 6, and row 2 the rotation.
    int row = 0;
    guiLabel normalLabel = new guiLabel(Intl.intl("Normal of Solid"));
    guiLabel rotationLabel = new guiLabel(Intl.intl("Rotation")+":");
    this.d_rotation = ValueFields.udFld(UnitSystem.getSource(29));
    this.d_locPanel = new Point3DPanel(Intl.intl("Location"));
    guiLabel xOrientLabel = new guiLabel(Intl.intl("X")+":");
    guiLabel yOrientLabel = new guiLabel(Intl.intl("Y")+":");
    guiLabel zOrientLabel = new guiLabel(Intl.intl("Z")+":");
    this.d_xOrien = new guiDoubleField();
    this.d_yOrien = new guiDoubleField();
    this.d_zOrien = new guiDoubleField();

    this.d_locPanel.addToPanel(this, 0, row++);

    // set up normal panel
    GridBagUtil.add(this, normalLabel, 0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);   
    GridBagUtil.add(this, xOrientLabel, 1, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);   
    GridBagUtil.add(this, d_xOrien, 2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);   
    GridBagUtil.add(this, yOrientLabel, 3, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);   
    GridBagUtil.add(this, d_yOrien, 4, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);   
    GridBagUtil.add(this, zOrientLabel, 5, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);   
    GridBagUtil.add(this, d_zOrien, 6, row++, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);   
    GridBagUtil.add(this, rotationLabel, 0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);   
    // Column 2 puts the rotation field under the X normal field.
    GridBagUtil.add(this, d_rotation, 2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);   

    // Fields start from a default location, so they hold values before any source is loaded.
    this.load(new AttachedPointLoc());
  }
  
  ///////////////////////////////////
  // interface IGeomEditor
  ///////////////////////////////////
  public String getGeomName()
  {
    return Intl.intl("Location");
  }

  public guiPanel getPanel()
  {
    return this;
  }

  public int getNumFaces()
  {
    // An attached point has no faces, so the face name and order queries return null.
    return 0;
  }

  public String[] getFaceNames()
  {
    return null;
  }

  public int[] getFaceOrder(IGeomNode currentGeometryNode)
  {
    return null;  
  }

  public void load(Collection<? extends IPyroGeomSrc> data)
  {
    // Location comes back as unit values in Geometry.LU; the normal comes back as plain Doubles.
    UnitDouble[] locVals = GeomGuiUtil.getDataVals(data, new LocProp(), 3, Geometry.LU);
    Double[] orientVals = GeomGuiUtil.getDoubleDataVals(data, new OrientProp(), 3);
    Object rot = PropertyUtil.getProperty(new RotProp(), data);
    // Any result that is not a UnitDouble, null included, clears the rotation field.
    if( !(rot instanceof UnitDouble) )
      rot = null;
    
    this.d_locPanel.setX(locVals[0]);
    this.d_locPanel.setY(locVals[1]);
    this.d_locPanel.setZ(locVals[2]);
    this.d_xOrien.setValue(orientVals[0]);
    this.d_yOrien.setValue(orientVals[1]);
    this.d_zOrien.setValue(orientVals[2]);
    this.d_rotation.setValue((UnitDouble)rot);
  }
  
  public void save(Collection<? extends IPyroGeomSrc> data)
  {
    // Location, normal and rotation are written in three separate passes; each pass rebuilds the
    // geometry from the one left by the pass before, keeping the parts already written.
    UnitDouble[] vals = new UnitDouble[] { this.d_locPanel.x(), this.d_locPanel.y(), this.d_locPanel.z() };
    Double[] orVals = new Double[] { ((Double)this.d_xOrien.getValue()),
                                     ((Double)this.d_yOrien.getValue()),
                                     ((Double)this.d_zOrien.getValue()) };
    UnitDouble rot = ((UnitDouble)this.d_rotation.getValue());
    GeomGuiUtil.setDataVals(data, new LocProp(), Geometry.LU, vals);
    GeomGuiUtil.setDoubleDataVals(data, new OrientProp(), orVals);
    PropertyUtil.setProperty(new RotProp(), rot, data);
  }

  public boolean validateData(Collection<? extends IPyroGeomSrc> data, boolean quick, boolean fail)
  {
    // No checks are made; every input is accepted.
    return true;
  }
  
  ///////////////////////////////////
  // Other
  ///////////////////////////////////
  public void load(AttachedPointLoc loc)
  {
    // Fills every field from one location without reading or writing any geometry source.
    this.d_locPanel.load(loc.d_location);
    this.d_xOrien.setValue(loc.d_faceNormal.x);
    this.d_yOrien.setValue(loc.d_faceNormal.y);
    this.d_zOrien.setValue(loc.d_faceNormal.z);
    this.d_rotation.setValue(loc.d_rotation);
  }
  
  public AttachedPointLoc getAttachedPointLoc()
  {
    // Every normal field must hold a value, since each Double is unboxed here.
    UnitPoint3D loc = this.d_locPanel.save();
    Vector3d norm = new Vector3d(((Double)this.d_xOrien.getValue()).doubleValue(),
                                 ((Double)this.d_yOrien.getValue()).doubleValue(),
                                 ((Double)this.d_zOrien.getValue()).doubleValue());
    UnitDouble rotation = (UnitDouble)this.d_rotation.getValue();
    return new AttachedPointLoc(loc, norm, rotation);
  }
}
