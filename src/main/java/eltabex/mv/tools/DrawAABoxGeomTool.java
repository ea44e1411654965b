/*
 * Tool that builds an axis-aligned box from two clicks in 3D space. Each new point rebuilds the
 * box from the first two history points plus an optional height extrusion and sends it to
 * listeners in slot 0. The tool finishes when the new point is committed. With fewer than two
 * points, the preview is removed. finish asks listeners to journal only if a box exists.
 */
package eltabex.mv.tools;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.mv.gui.ValueEditorUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.util.theUtil;

public class DrawAABoxGeomTool extends ADrawTool {
	private AABoxGeom d_block = null;

	/**
	 * -- CONSTRUCTORS -----------------------------------------------------------------------------------------------
	 */

	public DrawAABoxGeomTool(IToolController cont, DrawProps props) {
		super(cont, props, DrawProps.GeomSpace.S3D);
	}

	/**
	 * -- IMPLEMENTATION ---------------------------------------------------------------------------------------------
	 */

	@Override
	public Class<? extends IGeom> getGeomType() {
		return AABoxGeom.class;
	}

	@Override
	protected boolean getSnapToWorkingPlane() {
		return false;
	}

	@Override
	protected void initValueEditor(ValueEditor edit) {
		ValueEditorUtil.configureLocation(edit, Intl.intl("First Point (x,y,z)"));
		ValueEditorUtil.configureOffset(edit,
				null,
				Intl.intl("Dimensions (L,W,H)"),
				Intl.intl("Second Point (x,y,z)"));
	}

	public void pointAdded(MouseHistory history, MouseHistory.Point pt) {
		if (history.size() < 2) {
			d_block = null;
			fireRemove(0);
		}
		else {
			List<Point3d> pts = history.getAllPoints();
			Point3d pt1 = pts.get(0);
			Point3d pt2 = pts.get(1);

			// The bounds cover both points plus the extruded first point, if there is one. For
			// example, with pt1 (0,0,0), pt2 (2,3,0) and height 1 in a perspective view, the
			// extrusion is (0,0,1), giving min (0,0,0) and max (2,3,1).
			AABox boxBnds = new AABox();
			boxBnds.add(new Point3d[] {pt1, pt2});
			Vector3d extrude = getBoxExtrusion(pt1, pt2);
			if (extrude != null)
				boxBnds.add(Util3D.add(pt1, extrude));
			d_block = new AABoxGeom(boxBnds.getMin(), boxBnds.getMax(), 0);
			fireUpdate(0, GeomNodeUtil.newNode(d_block), null);
			if (pt.committed)
				finish();

			repaintSurface();
		}
	}

	protected Vector3d getBoxExtrusion(Point3d pt1, Point3d pt2) {
		// The height comes from the HEIGHT prop in LU units. In an orthographic view, the box
		// extends that far against the camera's view vector. In other views, it extrudes up +z
		// only when the two points have the same z (within 1e-9). Otherwise this returns null and
		// the box is just the bounds of the two points.
		double h = getProps().get(DrawProps.HEIGHT).getValue(Geometry.LU);

		if (getView().getCamera() instanceof OrthoCamera) {
			Vector3d v = new Vector3d(getView().getCamera().getViewVector());
			v.normalize();
			v.negate();
			v.scale(h);
			return v;
		}
		else {
			Vector3d v = Util3D.vector(pt1, pt2);
			if (theUtil.eq0(v.dot(GeomConstants.VEC3D_ZPOS), 1e-9))
				return new Vector3d(0,0,h);
			else
				return null;
		}
	}

	@Override
	public void finish() {
		fireFinish(d_block != null);
		super.finish();
	}

	@Override
	public void reset() {
		fireRemove(0);
		d_block = null;
		super.reset();
	}
}
