/*
 * Edits the location of point geometry, either for a selection of geometry sources through
 * GeomGuiUtil or for a single Property<Point>. Its three coordinate fields come from a
 * Point3DPanel laid out in this panel's grid, and all coordinates pass through Geometry.LU.
 */
package eltabex.gui.geom;

import java.awt.GridBagLayout;
import java.util.Collection;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.Property;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Panel allowing user to edit the geometry of a {@link Point}. 
 */
public class PointGeomEditor extends guiPanel implements IGeomEditor<Point> {
	
	/**
	 * Built with blanks disallowed for its own validateData; this editor's validateData for a
	 * selection does not consult it.
	 */
	private Point3DPanel d_locPanel;
	
	public PointGeomEditor() {
		setLayout(new GridBagLayout());
		
		GridBagHelper ch = new GridBagHelper(this);
		
		d_locPanel = new Point3DPanel(Intl.intl("Location"));
		// Moves the location panel's label and fields into this panel's grid instead of nesting
		// the panel itself.
		d_locPanel.addToPanel(ch);
		ch.finalizeRows();
		
		// Start with a point at the origin.
		load(Property.of(new Point(new Point3d(0, 0, 0))));
	}
	
	@Override
	public boolean validateData(Collection<? extends IPyroGeomSrc> sel,
			boolean showReason, boolean showAll) {
		return true;
	}

	@Override
	public guiPanel getPanel() {
		return this;
	}

	@Override
	public String getGeomName() {
		return Intl.intl("Location");
	}

	@Override
	public int getNumFaces() {
		// A point has no faces, so the count is zero and the face names and face order are null.
		return 0;
	}

	@Override
	public String[] getFaceNames() {
		return null;
	}
	
	@Override
	public int[] getFaceOrder(IGeomNode node) {
		return null;
	}
	
	/**
	 * Reads a point as its three coordinates and rebuilds a new Point from edited coordinates,
	 * ignoring the original geometry.
	 */
	private static class LocProp extends GeomGuiUtil.AGeomProp<Point> {
		@Override protected double[] saveData(Point geom) {
			double[] coords = new double[3];
			geom.loc.get(coords);
			return coords;
		}
		@Override protected Point constructGeom(Point origGeom, double[] newCoords) {
			return new Point(new Point3d(newCoords));
		}
	}

	@Override
	public void load(Collection<? extends IPyroGeomSrc> sel) {
		// Reads three coordinate values in Geometry.LU from the selection and copies them into the
		// fields.
		UnitDouble[] vals = GeomGuiUtil.getDataVals(sel, new LocProp(), 3, Geometry.LU);

		d_locPanel.setX(vals[0]);
		d_locPanel.setY(vals[1]);
		d_locPanel.setZ(vals[2]);
	}

	@Override
	public void save(Collection<? extends IPyroGeomSrc> sel) {
		UnitDouble[] vals = new UnitDouble[] {
			d_locPanel.x(), d_locPanel.y(), d_locPanel.z()
		};
		
		GeomGuiUtil.setDataVals(sel, new LocProp(), Geometry.LU, vals);
	}

	public void load(Property<Point> sel) {
		// An absent point clears the fields; a present one is shown in Geometry.LU.
		UnitPoint3D upt = sel.map(pt -> new UnitPoint3D(pt.loc, Geometry.LU)).orElse(null);
		d_locPanel.load(upt);
	}

	public Property<Point> save() {
		UnitPoint3D upt = d_locPanel.save();
		// A blank field makes the panel's save return null, which goes to Property.ofNullable;
		// otherwise the point is read back in Geometry.LU.
		return Property.ofNullable(upt)
				.map(p -> new Point(p.getPoint3dValue(Geometry.LU)));
	}

}
