/*
 * Two-click translation: the first clicked point is the base and the second sets the offset. While
 * points arrive, a red preview point and segment are shown and the transform manager is given
 * either a translation by the vector from first to second point or the identity. Once two points
 * are committed, the tool finishes, but only if the transform manager reports the transform valid.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.mv.ModelView;
import eltabex.mv.gui.ValueEditorUtil;
import eltabex.mv.manip.TransformMgr;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.tools.MouseHistory;

public class TranslateTool extends ATransformTool implements ValueEditor.IListener {

	public TranslateTool(ModelView mv, TransformMgr xformMgr, ModelScene scene, DrawProps props) {
		super(mv, xformMgr, scene, props);
	}

	@Override
	protected void initValueEditor(ValueEditor ve) {
		super.initValueEditor(ve);
		ValueEditorUtil.configure(ve, "LOCATION", "OFFSET");
	}

	public void pointAdded(MouseHistory hist, MouseHistory.Point point) {
		List<Point3d> allPoints = getClickHistory().getAllPoints();
		// The second point is the one just added, not the stored second entry; with one point only
		// the base marker is drawn and no offset applies.
		update(allPoints.size() >= 1 ? allPoints.get(0) : null, allPoints.size() >= 2 ? point.p : null);
		// When the transform is invalid the tool stays open after two commits.
		if (hist.committedSize() >= 2) {
			finishIfValid();
		}
	}

	public void finishIfValid() {
		if (getXformMgr().isTransformValid()) {
			super.finish();
		}
	}

	private void update(Point3d p1, Point3d p2) {
		IPrimProps.GenericProps props = new IPrimProps.GenericProps(
			Color.RED, null, 3.0, IPrimProps.DEF_STIPPLE, 10.0, 0);
		List objs = new ArrayList<>();
		if (p2 != null) {
			objs.add(new LineSeg(p1, p2));
		}
		if (p1 != null) {
			objs.add(new Point(p1));
		}
		updateToolDisplay(GeomNodeUtil.newNode(new GeomGroup(objs)), new UniformProps(props));

		if (p2 != null) {
			// Offset is p2 minus p1, e.g. from (1,2,0) to (4,2,5) gives translate(3,0,5).
			Vector3d l1 = Util3D.vector(p1, p2);
			ITransform xform = TransformUtil.translate(l1.x, l1.y, l1.z);
			getXformMgr().modify(xform);
		} else {
			// Resets to identity when there is no second point so an earlier offset does not
			// linger.
			getXformMgr().modify(TransformUtil.IDENTITY);
		}
		repaintSurface();
	}

	@Override
	protected boolean getSnapToWorkingPlane() {
		return false;
	}
}
