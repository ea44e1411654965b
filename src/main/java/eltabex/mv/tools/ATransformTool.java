/*
 * Base class for move and copy tools that drive a TransformMgr and show a preview shape in a
 * separate tool scene. The preview is a single GeomDisplay, and updateToolDisplay swaps its
 * source. activate adds the display to the scene and deactivate removes it, each with repaint
 * paused so the scene change and the tool state change repaint together. Copy mode is stored in
 * the TransformMgr: the tool toggle flips it, and the two context-menu ModeActions set it
 * directly. On a running transform, finish calls end(true) and cancel calls end(false), both
 * before reset clears the preview.
 */
package eltabex.mv.tools;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.gui.MenuBuilder;
import eltabex.mv.ModelView;
import eltabex.mv.PyroDrawProps;
import eltabex.mv.PyroNativeProps;
import eltabex.mv.manip.TransformMgr;
import eltabex.mv.snappers.ModelGridSnapper;

import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.util.theUtil;

public abstract class ATransformTool extends APyroTool {
	private final TransformMgr d_xformMgr;
	private final ModelScene d_toolScene;
	private final GeomDisplay d_geomDisp;

	public ATransformTool(ModelView view, TransformMgr xformMgr, ModelScene toolScene, DrawProps props) {
		super(view, props);
		d_xformMgr = xformMgr;
		d_toolScene = toolScene;
		d_geomDisp = new GeomDisplay(
				new PyroDrawProps(new PyroNativeProps()),
				new GenericGeomSrc("", DisplayGeom.EMPTY.node, DisplayGeom.EMPTY.props));

		// While moving (not copying) during a transform, selected objects are rejected so the
		// dragged selection cannot snap to itself. A grid snapper is unwrapped to its grid first,
		// so a selected grid is skipped too. In copy mode, or when no transform is running, every
		// object is accepted.
		setSnapInfo(SnapMode.FILTERED_ONE_PASS, new DefaultFilter() {
			@Override
			public boolean acceptPickObject(Object o) {
				// only filter if moving
				if (d_xformMgr.getCopyMode())
					return true;

				if (d_xformMgr.isTransforming()) {
					if (o instanceof ModelGridSnapper)
						o = ((ModelGridSnapper)o).getGrid();

					return (!d_xformMgr.getDomain().getSelectionModel().isSelected(o));
				}

				return true;
			}
		});

		addToggleListener(new IToggleListener() {

			@Override
			public void toolToggled(IPyroTool tool) {
				d_xformMgr.setCopyMode(!d_xformMgr.getCopyMode());
				repaintSurface();
			}
		});
	}

	public TransformMgr getXformMgr() {
		return d_xformMgr;
	}

	@Override
	public Point3d getAngledSnapBasis() {
		return getClickHistory().getLastCommitted();
	}

	protected void updateToolDisplay(IGeomNode geom, IPropsSrc props) {
		// The geometry is baked when the node recommends it. The source is changed in place, so
		// update() must be called for the display to pick up the new geometry and props.
		GenericGeomSrc src = (GenericGeomSrc)d_geomDisp.getSource();
		src.setGeom(geom.bakeIfRecommended());
		src.setDisplayProps(props);
		d_geomDisp.update();
		repaintSurface();
	}

	@Override
	protected void addContextMenuActions(MenuBuilder bld) {
		bld.addSeparator();
		bld.addMutuallyExclusive(new ModeAction(false), new ModeAction(true));
		bld.addSeparator();
		super.addContextMenuActions(bld);
	}

	@Override
	public void reset() {
		super.reset();
		updateToolDisplay(DisplayGeom.EMPTY.node, DisplayGeom.EMPTY.props);
	}

	@Override
	public void activate() {
		pauseRepaint();
		super.activate();
		d_toolScene.addObjects(new IDisplayable[] {d_geomDisp});
		resumeRepaint(true);
	}

	@Override
	public void deactivate() {
		pauseRepaint();
		d_toolScene.removeObjects(new IDisplayable[] {d_geomDisp});
		super.deactivate();
		resumeRepaint(true);
	}

	@Override
	public void finish() {
		pauseRepaint();

		if (d_xformMgr.isTransforming())
			d_xformMgr.end(true);
		reset();
		super.finish();

		resumeRepaint();
	}

	@Override
	public void cancel() {
		pauseRepaint();

		if (d_xformMgr.isTransforming())
			d_xformMgr.end(false);
		reset();
		super.cancel();

		resumeRepaint();
	}

	protected Point3d projectToFrustum(Point3d point, Vector3d direction) {
		final double EPS = 1e-6;
		Box3d frustum = getView().getFrustum();
		// Keeps the first plane crossing ahead of the start point. NaN results and distances at or
		// below zero (within 1e-6) are skipped, and the smallest remaining one wins, so for hits
		// at -5 and 10 the point at 10 along the ray is returned. If none qualify, the starting
		// value of 1e20 is used, which gives a far point on the ray.
		double minDist = 1e20;
		for (int i=0; i < 6; ++i) {
			double dist = Inter3D.linePlaneIntersectionT(point, direction, frustum.getPlanes()[i], EPS);
	 		if (!Double.isNaN(dist) && !theUtil.le0(dist, EPS) && dist < minDist)
				minDist = dist;
		}
		return Util3D.linePoint(point, direction, minDist);
	}

	protected String getStatusMessage() {
		return getValueEditor().getStatusMessage();
	}

	protected class ModeAction extends BooleanAction {
		private final boolean d_copyMode;
		public ModeAction(boolean copyMode) {
			super(copyMode ? Intl.intl("Copy Mode") : Intl.intl("Move Mode"), copyMode == d_xformMgr.getCopyMode());
			d_copyMode = copyMode;
		}
		@Override
		protected void stateChanged() {
			d_xformMgr.setCopyMode(d_copyMode);
		}
	}
}
