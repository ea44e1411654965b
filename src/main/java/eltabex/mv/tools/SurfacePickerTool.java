/*
 * An eyedropper-style picking tool: on each mouse move or drag it takes the best snap hit on a
 * surface object, finds which of that object's cached faces contains the hit point, and keeps the
 * object and face index as the selection while refreshing a hover popup. On a left-button release
 * with a selection, it copies the picked surface and/or color into every DrawProps given as
 * setProps, then finishes. Which of the two is copied depends on the SPECIFY_SURFACE and
 * SPECIFY_COLOR flags in the tool's own props, which the toggle listener and the context menu both
 * change. finish, cancel and reset hide the popup, clear the selection and empty the face cache,
 * while activate and deactivate attach and detach the popup.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.ISurfObj;
import eltabex.gui.MenuBuilder;
import eltabex.mv.gui.SurfaceHover;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.colorscheme.ColorHistory;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.util.Pair;

public class SurfacePickerTool extends APyroTool {
	public static final Cursor CURSOR = guiUtil.createCursor("EyeDropper32", "eltabex/icons/eye_dropper32.gif", 3, 29);

	/**
	 * Property sets that receive the picked values on a successful left click; the varargs array
	 * is stored as passed, not copied.
	 */
	private final DrawProps d_setProps[];
	/**
	 * Picked object and the index of the face containing the hit point; null when the cursor is
	 * over no matching face.
	 */
	private Pair<ISurfObj, Integer> d_selection;
	/**
	 * Caches faces per surface object for updatePickFace; reset empties it.
	 */
	private final FaceCache d_faceCache;
	/**
	 * Created lazily by getPopup; use that method rather than this field.
	 */
	private SurfaceHover d_popup;

	public SurfacePickerTool(PyroMod mod, IToolController controller, DrawProps props, DrawProps... setProps) {
		super(controller, props, new ToolFunc());

		d_setProps = setProps;
		d_faceCache = new FaceCache(mod);

		addToggleListener(new IToggleListener() {
			@Override
			public void toolToggled(IPyroTool tool) {
				// toggles between specifying 'surface', 'color' or both:
				SurfaceUtil.chooseNextSurfaceSpecs(getProps());
				updatePopup();
			}
		});
	}

	@Override
	public Point3d getAngledSnapBasis() {
		return null;
	}

	public void pointAdded(MouseHistory hist, MouseHistory.Point point) {
		// nothing to do
	}

	@Override
	protected void addContextMenuActions(MenuBuilder mb) {
		// Offers surface only, color only, or both; there is no entry with both flags off. The
		// entry whose flags match the current props starts selected.
		mb.addMutuallyExclusive(
			new PickPropAction(true, false),
			new PickPropAction(false, true),
			new PickPropAction(true, true)
		);
		super.addContextMenuActions(mb);
	}

	/**
	 * True only when both flags match exactly, e.g. with both flags true only the (true, true)
	 * entry reports selected.
	 */
	private boolean getPickPropState(boolean surface, boolean color) {
		return getProps().get(DrawProps.SPECIFY_SURFACE) == surface && getProps().get(DrawProps.SPECIFY_COLOR) == color;
	}

	private static String getPickPropDesc(boolean surface, boolean color) {
		if (surface && color) {
			return Intl.intl("Pick Surface + Color");
		} else if (surface) {
			return Intl.intl("Pick Surface only");
		} else {
			return Intl.intl("Pick Color only");
		}
	}

	protected SurfaceHover getPopup() {
		if (d_popup == null) {
			// Built on first call and reused; reset, activate and deactivate all go through here,
			// so any of them may create it.
			d_popup = new SurfaceHover(getModelView().getRenderComp());
		}
		return d_popup;
	}

	protected String getStatusMessage() {
		Surface surf = getSelectedSurf();
		// Empty text when nothing is selected.
		return (surf == null) ? "" : String.format(Intl.intl("Surface: %s"), surf.getName());
	}

	protected Pair<SnapMode, IIsectFilter> getSnapInfo() {
		// Hits are limited to faces of ISurfObj instances, which is what lets updatePickFace cast
		// the hit object.
		return new Pair<>(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(ISurfObj.class, GeomType.FACE));
	}

	@Override
	public ISnapConstraint getSnapConstraint() {
		return null; // allow "free-form" placement
	}

	protected void updatePickFace() {
		Pair<ISurfObj, Integer> newSelection = null;
		Collection<IsectInfo> snaps = getP1().snaps;
		if (!snaps.isEmpty()) {
			// Only the first snap is used; the rest are ignored.
			IsectInfo isect = snaps.iterator().next(); // only use "best" snap
			assert isect.obj instanceof ISurfObj;

			ISurfObj surf = (ISurfObj) isect.obj;
			// The hit point is matched to a face index: the first face whose projection of the
			// point lies within 1e-6 of it and whose classify result at that point is positive
			// wins. If no face passes, the selection becomes null even though a snap exists.
			IFace[] faces = d_faceCache.getFaces(surf).faces;
			for (int i = 0; i < faces.length; i++) {
				IFace face = faces[i];
				Point3d p = face.project(isect.isectPoint);
				if (p.epsilonEquals(isect.isectPoint, 1e-06) &&
					face.classify(p, 1e-06).positive) {
					newSelection = new Pair<>(surf, i);
					break;
				}
			}
		}
		// Assigned even when null, so moving off every surface clears the previous pick.
		d_selection = newSelection;
		repaintSurface();
	}

	protected void updatePopup() {
		if (d_selection == null) {
			getPopup().setVisible(false);
		} else {
			// snap was found, display popup info
			final boolean pickSurf = getProps().get(DrawProps.SPECIFY_SURFACE).booleanValue();
			final boolean pickColor = getProps().get(DrawProps.SPECIFY_COLOR).booleanValue();
			Surface surf = getSelectedSurf();
			Color color = getSelectedColor();

			// Shows which of surface and color will be taken, along with the values under the
			// cursor.
			getPopup().update(Intl.intl("Pick"), pickSurf, surf, pickColor, color);
		}
	}

	@Override
	public void finish() {
		// Clears popup, selection and cache before the base class finishes.
		reset();
		super.finish();
	}

	@Override
	public void cancel() {
		reset();
		super.cancel();
	}

	@Override
	public void reset() {
		getPopup().setVisible(false);
		d_selection = null;
		d_faceCache.clear();
	}

	@Override
	public void activate() {
		super.activate();
		getPopup().attach();
	}

	@Override
	public void deactivate() {
		getPopup().detach();
		super.deactivate();
	}

	protected Surface getSelectedSurf() {
		if (d_selection == null) {
			return null;
		} else {
			Surface[] surfaces = d_selection.v1.getSurfaces();
			// A single entry applies to every face; otherwise the face index picks the entry, so a
			// multi-entry array must hold one entry per cached face, in the same order.
			return surfaces.length == 1 ? surfaces[0] : surfaces[d_selection.v2];
		}
	}

	protected java.awt.Color getSelectedColor() {
		if (d_selection == null) {
			return null;
		} else {
			java.awt.Color[] colors = d_selection.v1.getColors();
			// Same per-face rule as getSelectedSurf, applied to colors.
			return colors.length == 1 ? colors[0] : colors[d_selection.v2];
		}
	}

	/**
	 * State function of this tool
	 */
	protected static class ToolFunc extends APyroTool.ToolFunc<SurfacePickerTool> {
		@Override
		public void mouseMoved(SurfacePickerTool tool, MouseEvent e) {
			super.mouseMoved(tool, e);
			// The selection must be updated before the popup, which reads it.
			tool.updatePickFace();
			tool.updatePopup();
		}

		@Override
		public void mouseDragged(SurfacePickerTool tool, MouseEvent e) {
			super.mouseDragged(tool, e);
			tool.updatePickFace();
			tool.updatePopup();
		}

		@Override
		public void mouseReleased(SurfacePickerTool tool, MouseEvent e) {
			super.mouseReleased(tool, e);
			// Re-picks at the release position so the applied values match where the button went
			// up.
			tool.updatePickFace();

			// Only a left-button release over a face applies values; any other release leaves the
			// tool active.
			if (e.getButton() == MouseEvent.BUTTON1 && tool.d_selection != null) {
				if (tool.getProps().get(DrawProps.SPECIFY_SURFACE).booleanValue()) {
					Surface surf = tool.getSelectedSurf();
					for (DrawProps props : tool.d_setProps) {
						props.set(DrawProps.SURFACE, surf);
					}
				}
				if (tool.getProps().get(DrawProps.SPECIFY_COLOR).booleanValue()) {
					Color color = tool.getSelectedColor();
					for (DrawProps props : tool.d_setProps) {
						props.set(DrawProps.COLOR, color);
					}
					// A null color is still written to the props but is not added to the color
					// history.
					if (color != null) {
						ColorHistory.add(color);
					}
				}
				// finish calls reset, so the selection and popup are cleared after the values are
				// applied.
				tool.finish();
			}
		}
	}

	protected class PickPropAction extends BooleanAction {
		private final boolean d_surface, d_color;

		public PickPropAction(boolean surface, boolean color) {
			// Label and initial checked state both come from the flag pair this entry represents.
			super(getPickPropDesc(surface, color), getPickPropState(surface, color));
			d_surface = surface;
			d_color = color;
		}

		protected void stateChanged() {
			// Only the entry becoming selected writes the flags; a mutually exclusive entry being
			// deselected changes nothing.
			if (this.isSelected()) {
				getProps().set(DrawProps.SPECIFY_SURFACE, d_surface);
				getProps().set(DrawProps.SPECIFY_COLOR, d_color);
				updatePopup();
			}
		}
	}
}
