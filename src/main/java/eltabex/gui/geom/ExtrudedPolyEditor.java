/*
 * Builds the slab editing panel, with an extrusion section above a base-polygon editor in one
 * GridBag column. Loading reads the polygon and the extrusion vector from the selected geometry
 * sources through two property accessors and feeds both sub-panels. Saving takes the edited
 * polygon from PolygonEditor and hands it to NormalPanel, which turns the user's choice into an
 * extrusion vector. Each accessor replaces an object's ExtrudedPoly with a new one that keeps the
 * other half unchanged, and the face count and face names follow the polygon's side count.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.DefaultButtonModel;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.PropertyUtil;

/**
 * Editor for slabs
 */
public class ExtrudedPolyEditor extends guiPanel implements IGeomEditor<ExtrudedPoly> {

  public ExtrudedPolyEditor() {
    super(new GridBagLayout());

    this.d_normalPnl = new NormalPanel();
    this.d_polyEditor = new PolygonEditor();

    int row = 0;

    GridBagUtil.add(this, this.d_normalPnl, 0, row++, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(this, new TitleSeparator(Intl.intl("Base Polygon")), 0, row++, 1, 1, 6, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
    // Only the polygon editor gets vertical weight (1.0), so it absorbs any extra height while the
    // extrusion controls keep their preferred size.
    GridBagUtil.add(this, this.d_polyEditor, 0, row++, 1, 1, 6, 12, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
  }

  //
  // IGeomEditor INTERFACE
  //

  @Override public String[] getFaceNames() {
    final int numFaces = getNumFaces();
    // A -1 from getNumFaces, meaning the polygon has no sides, yields an empty name array.
    if (numFaces < 1) {
      return new String[0];
    } else{
      assert numFaces >= 2 : "At least 2 faces must exist for slab";
      final String[] faceNames = new String[getNumFaces()];

      // Name first few faces specially
      faceNames[0] = String.format(Intl.intl("Face %d"), 1);
      // Example: a 4-sided polygon gives 6 faces, named Face 1, Face 2, Side 1, Side 2, Side 3 and
      // Side 4; the loop subtracts 1 from indices 2 to 5 so the sides are numbered from 1.
      faceNames[1] = String.format(Intl.intl("Face %d"), 2);

      // Other faces will be numbered by sides, the first two of which
      // will be skipped
      for (int face = 2; face < faceNames.length; face++) {
        faceNames[face] = String.format(Intl.intl("Side %d"), face - 1);
      } // foreach side
      return faceNames;
    } // endif >= 2 faces
  }

  @Override public int getNumFaces() {
    final int numSides = this.d_polyEditor.getNumSides();
    // Invalid number of sides
    if (numSides == 0)
      return -1;
    // First 2 faces are top and bottom of slab. Others
    // move around the perimeter of the polygon
    else
      return numSides + 2;
  }

  @Override public int[] getFaceOrder(IGeomNode node) { return null; }
  @Override public String getGeomName() { return Intl.intl("Slab"); }
  @Override public guiPanel getPanel() { return this; }

  @Override
  public void load(final Collection<? extends IPyroGeomSrc> geoms) {
    // Get either a polygon or no data at all
    Object poly = PropertyUtil.getProperty(this.polyExtractorProp, geoms);
    // Anything that is not an IPolygon, including null, is treated as no value, which later clears
    // both radio buttons.
    if (!(poly instanceof IPolygon))
      poly = null;

    // Continue by checking the extrusion
    Object extr = PropertyUtil.getProperty(this.extrusionProp, geoms);
    if (!(extr instanceof Vector3d))
      extr = null;

    // NormalPanel needs the polygon as well as the vector, because it chooses between its two
    // modes by comparing the extrusion with the polygon's normal.
    this.d_normalPnl.load((IPolygon) poly, (Vector3d) extr);
    this.d_polyEditor.load((IPolygon) poly);
  }

  @Override
  public void save(Collection<? extends IPyroGeomSrc> geoms) {
    // Save polygon first
    final IPolygon polyEdit = this.d_polyEditor.save();
    // No saved polygon means that we should just change extrusion. When we do
    // this we have to get the polys from what's already in
    if (polyEdit == null) {
      // When no polygon was edited, each object's own polygon is used to work out the extrusion,
      // and that extrusion is set on that object only.
      for (final IPyroGeomSrc geom : geoms) {
        final IPolygon poly = ((ExtrudedPoly) geom.getGeom().getLocalGeom()).poly;
        // A null vector means NormalPanel has neither mode selected, or is in normal mode with no
        // polygon, so that object's extrusion is left as it is.
        final Vector3d extrusion = this.d_normalPnl.save(poly);
        if (extrusion != null)
          PropertyUtil.setProperty(this.extrusionProp, extrusion, Collections.singleton(geom));
      } // foreach geometry
    } else {
      // Use edited polygon to generate extrusion, as well as to save
      final Vector3d extrusion = this.d_normalPnl.save(polyEdit);
      if (polyEdit != null)
        PropertyUtil.setProperty(this.polyExtractorProp, polyEdit, geoms);
      if (extrusion != null)
        PropertyUtil.setProperty(this.extrusionProp, extrusion, geoms);
    }
  }

  @Override public boolean validateData(Collection<? extends IPyroGeomSrc> geoms, boolean batchEdit, boolean creating) {
    // Only the polygon editor is checked; the extrusion controls add no validation of their own.
    if (!this.d_polyEditor.validateData(geoms, batchEdit, creating))
      return false;
    return true;
  }

  //
  // INTERNALS
  //

  private final NormalPanel d_normalPnl;
  private final PolygonEditor d_polyEditor;

  /**
   * Lets the user give the extrusion path either as a signed distance along the polygon's normal
   * or as an explicit 3D vector; the two radio buttons share a group, so at most one is selected.
   */
  private static class NormalPanel extends guiPanel {
    public NormalPanel() {
      super(new GridBagLayout());

      // Controls
      this.d_normalRB = new guiRadioButton(Intl.intl("Normal to Polygon"));
      this.d_dirRB = new guiRadioButton(Intl.intl("Custom Direction") + ":");
      new guiButtonGroup(new AbstractButton[] { this.d_normalRB, this.d_dirRB });
      // The distance starts at 0.2 metres.
      this.d_distFld = ValueFields.udFld(0.2, SI.METER, UnitSystem.getSource(0));
      this.d_dirPnl = new Point3DPanel(null, true);

      // Labels
      final guiLabel distLab = new guiLabel(Intl.intl("Distance"));
      // Each radio button is linked to the controls of its own mode: the distance label and field
      // for the normal mode, and the vector panel for the custom mode.
      LinkStatus.link(this.d_normalRB, new Component[] { distLab, this.d_distFld });
      LinkStatus.link(this.d_dirRB, new Component[] { this.d_dirPnl });

      // Layout and add
      int row = 0;

      GridBagUtil.add(this, new TitleSeparator(Intl.intl("Extrusion Path")), 0, row++, 10, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(this, this.d_normalRB, 0, row, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(this, distLab, 1, row, 1, 1, 6, 6, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(this, this.d_distFld, 2, row, 1, 1, 6, 6, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(this, this.d_dirRB, 0, ++row, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(this, this.d_dirPnl, 1, row, 5, 1, 6, 6, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    } // ctor

    public void load(final IPolygon poly, final Vector3d extr) {
      if (extr == null || poly == null) {
        this.d_normalRB.setSelected(false);
        this.d_dirRB.setSelected(false);
        // A grouped button ignores setSelected(false), so the group's selection is cleared too.
        ((DefaultButtonModel) this.d_normalRB.getModel()).getGroup().clearSelection();
      } else {
        final Vector3d norm = poly.getNormal(true);
        final Vector3d nrml = Util3D.normalize(extr);
        // The extrusion counts as normal-mode when its unit vector matches the polygon's unit
        // normal, or its reverse, within 1e-6 per component; otherwise it is shown as a custom
        // direction.
        if (nrml.epsilonEquals(norm, 1e-06) || Util3D.negate(nrml).epsilonEquals(norm, 1e-06)) {
          this.d_normalRB.setSelected(true);
          // Load distance (negative if opposing normals)
          double dist = extr.length();
          if (!nrml.epsilonEquals(norm, 1e-06))
            dist = -dist;
          this.d_distFld.setValue(UnitDouble.from(dist, Geometry.LU, EltaBex.getApp().getUnitSystem().getLengthUnit()));
        } else {
          // Load extrusion
          this.d_dirRB.setSelected(true);
          // The vector is loaded as it is, keeping its length, in Geometry.LU units.
          final UnitPoint3D path = new UnitPoint3D(extr, Geometry.LU);
          this.d_dirPnl.load(path);
        }
      } // endif can't figure anything out about normal
    } // load

    public Vector3d save(final IPolygon poly) {
      // Returns null when no mode is selected, as after loading missing or non-matching data, so
      // callers leave the extrusion untouched.
      if (!this.d_normalRB.isSelected() && !this.d_dirRB.isSelected()) {
        return null;
      } else {
        if(this.d_dirRB.isSelected()) {
          return this.d_dirPnl.save().getVector3dValue(Geometry.LU);
        } else if (poly == null) {
          return null;
        } else {
          // Scales a fresh copy of the unit normal by the signed distance in Geometry.LU, so -0.3
          // with a normal of (0,0,1) gives (0,0,-0.3), the reverse of what load does.
          final Vector3d norm = new Vector3d(poly.getNormal(true));
          norm.scale(((UnitDouble) this.d_distFld.getValue()).getValue(Geometry.LU));
          return norm;
        }
      }
    } // save

    //
    // INTERNALS
    //

    private final guiRadioButton d_normalRB, d_dirRB;
    private final ValueField<UnitDouble> d_distFld;
    private final Point3DPanel d_dirPnl;
  } // class NormalPanel

  /**
   * Reads and writes the extrusion vector of an object's ExtrudedPoly; set builds a new
   * ExtrudedPoly that keeps the old polygon and applies it to the object's geometry node instead
   * of editing the existing one.
   */
  private final PropertyUtil.IProp<IPyroGeomSrc, Vector3d> extrusionProp = new PropertyUtil.AProp<IPyroGeomSrc, Vector3d>(IPyroGeomSrc.class) {
    @Override public Object get(final IPyroGeomSrc obj) { return ((ExtrudedPoly) obj.getGeom().getLocalGeom()).extrusion; }
    @Override public void set(final IPyroGeomSrc obj, final Vector3d val) {
      final ExtrudedPoly geom = (ExtrudedPoly) obj.getGeom().getLocalGeom();
      obj.setGeom(obj.getGeom().applyLocalGeom(new ExtrudedPoly(geom.poly, val)));
    }
  };

  /**
   * Same pattern for the base polygon, keeping the existing extrusion; polygons are compared with
   * PolyUtil.polysEqual rather than the default equality.
   */
  private final PropertyUtil.IProp<IPyroGeomSrc, IPolygon> polyExtractorProp = new PropertyUtil.AProp<IPyroGeomSrc, IPolygon>(IPyroGeomSrc.class) {
    @Override public Object get(IPyroGeomSrc obj) { return ((ExtrudedPoly) obj.getGeom().getLocalGeom()).poly; }

    @Override public boolean equal(final IPolygon a, final IPolygon b) { return PolyUtil.polysEqual(a, b); }

    @Override
    public void set(final IPyroGeomSrc obj, final IPolygon val) {
      final ExtrudedPoly geom = (ExtrudedPoly) obj.getGeom().getLocalGeom();
      obj.setGeom(obj.getGeom().applyLocalGeom(new ExtrudedPoly(val, geom.extrusion)));
    }
  };

} // class ExtrudedPolyEditor
