/*
 * Builds and maintains the 3D displays for the geometry-bearing objects of the model, such as
 * obstructions, devices, slices and views, and also adds the clip caps drawn where a clipping
 * region cuts through them. Each object gets a CapDisplay that pairs a normal display with an
 * optional cap display; both pull geometry that CapDisplay pushes into one-shot GeomSource slots
 * before asking them to refresh. Vents are wrapped in a VentProxy so back faces can be culled
 * against the vent normal or, failing that, against the merged boundaries of the enabled grids.
 * Those merged boundaries are cached in the manager and discarded whenever grids are added,
 * removed or changed, so the next vent rebuild merges the current grids.
 */
package eltabex.mv.displays;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.PyroDisplayGeom;
import eltabex.domain.geom.Vent;
import eltabex.domain.output.PlanarSlice;
import eltabex.geom.TexCoordGenerator;
import eltabex.io.fds.EnabledFilter;
import eltabex.mv.ModelView;
import eltabex.mv.PyroDrawProps;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.DisplayGeomBuilder;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theTimer;

public class GeomDisplayMgr extends APyroDisplayMgr<IPyroGeomSrc, GeomDisplayMgr.CapDisplay> {
	private final PyroDrawProps d_drawProps;
	private final Predicate<? super IPyroGeomSrc> d_filter;

	/** Whether this DisplayMgr should update display caps */
	private final boolean d_capsEnabled;

	private GridMergeUtil.MergeResult d_gridBoundaries = null; // Merged boundaries of the enabled grids, built lazily

	public GeomDisplayMgr(PyroMod m, ModelView mv, TargetSceneMap scene,
						  PyroDrawProps drawProps, DisplayFilter extraFilter,
						  Predicate<? super IPyroGeomSrc> filter) {
		super(m, mv, scene, extraFilter, new ObjFilter(IPyroGeomSrc.class, filter, Grid.class));
		d_drawProps = drawProps;
		d_filter = filter;
		// Caps are only maintained when the scene provides a CLIP_CAPS render target; this flag
		// also decides whether each CapDisplay creates its cap source and display.
		d_capsEnabled = scene.apply(RenderTarget.CLIP_CAPS).isPresent();
	}

	protected Composite<? extends IPyroObject>[] getManagers(PyroMod m) {
		// These six composites are the roots that addAll flattens into displayable objects.
		return new Composite[]{m.getObstructions(), m.getZoneMgr(), m.getDevices(), m.getMsrStatMgr(),
							   m.getSlcfList(), m.getViews()};
	}

	@Override protected boolean isSelected(IPyroGeomSrc src) {
		return getMediator().getSelectionModel().isSelected(src);
	}

	@Override public void addAll(){
		PyroMod m = getMediator();
		for(Composite<?> mgr : getManagers(m)) {
			// The same object filter used for event handling picks which flattened objects get a
			// display.
			addDisplays(mgr.flatten(IPyroGeomSrc.class, getObjFilter().toTypedPredicate()));
		}
	}

	@Override protected CapDisplay createDisplay(IPyroGeomSrc obj, boolean isVisible, boolean isSelected) {
		CapDisplay d = new CapDisplay(getDrawProps(), getSource(obj), d_capsEnabled);
		d.setSelected(isSelected);
		d.setVisible(isVisible);
		return d;
	}

	@Override
	public void updateDisplay(IPyroGeomSrc obj, CapDisplay d) {
		updateSelection(obj, d);
		updateVisibility(obj, d);
		// Selection and visibility are set first; setSource then rebuilds the geometry, and for a
		// vent it supplies a fresh VentProxy.
		d.setSource(getSource(obj));
	}

	protected IDisplayableGeomSrc getSource(IPyroGeomSrc obj) {
		// A new proxy is made on every call, so each rebuild of a vent starts from a proxy with an
		// empty pending slot and recomputes its culled geometry.
		if(obj instanceof Vent) {
			return new VentProxy((Vent) obj, this);
		}
		return obj;
	}

	// Visibility of an IPyroGeomSrc entity
	@Override protected boolean isVisible(IPyroGeomSrc obj) {
		return obj.isEnabled() && obj.isVisible() && !isFiltered(obj);
	}

	@Override public void removeAll() {
		super.removeAll();
		// Dropping the cache makes the next getGridBoundaries call merge the grids again.
		d_gridBoundaries = null;
	}

	@Override protected Set<? extends IPyroGeomSrc> getUpdateObjs(Events e,
                                                                  IEventRecord<IPyroGeomSrc> rec) {
		// Only general and appearance changes of the objects themselves count here; grid
		// dependents are added below.
		Set<? extends IPyroGeomSrc> objs = rec.getChangedObjs(EventChannel.EVT_GENERAL, PyroMod.EVT_APPEARANCE);
		// When grids change, all slices and vents depend on them and must be refreshed
		Set<IPyroGeomSrc> srcs = new IdentityHashSet<>();
		{
			IEventRecord<Grid> gridEvts = e.getEvents(Grid.class);
			Set<Grid> gridChanges = getChangedDependedOn(e, Grid.class);
			if(gridEvts.hasAddedObjs() || gridEvts.hasRemovedObjs() || !gridChanges.isEmpty()) {
				// Every slice and vent that passes the object filter is refreshed, not only those
				// near the changed grid, because vent culling reads the merged boundaries of all
				// enabled grids.
				srcs.addAll(getMediator().getSlcfList().flatten(PlanarSlice.class, getObjFilter().toTypedPredicate()));
				srcs.addAll(getMediator().getObstructions().flatten(Vent.class, getObjFilter().toTypedPredicate()));
			}
		}
		if(!srcs.isEmpty()) { // augment changed objects with these dependents
			// A new set is built so the set returned by the event record is left untouched.
			Set<IPyroGeomSrc> augmented = new IdentityHashSet<>(objs);
			augmented.addAll(srcs);
			objs = augmented;
		}
		return objs;
	}

	/**
	 * With no types given, a grid counts as changed for any event except selection, visibility or
	 * parent changes, so those events never trigger the grid-dependent refresh.
	 */
	private static <T extends IPyroObject> Set<T> getChangedDependedOn(
			Events e, Class<T> cls, Object... types) {
		IEventRecord<T> evts = e.getEvents(cls);
		return types.length > 0 ? evts.getChangedObjs(types)
				:  evts.getChangedNotOfType(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_PARENT_CHANGED);
	}

	@Override public void processEvents(Events e, EventResult result) {
		// Grid changes invalidate the merged grid boundaries
		IEventRecord<Grid> gridEvts = e.getEvents(Grid.class);
		Set<Grid> gridChanges = getChangedDependedOn(e, Grid.class);
		if(gridEvts.hasAddedObjs() || gridEvts.hasRemovedObjs() || !gridChanges.isEmpty()) {
			// This reset runs before the base processing so any vent geometry rebuilt while events
			// are handled merges the current grids rather than stale ones.
			d_gridBoundaries = null;
		}
		super.processEvents(e, result);
	}

	@Override public void updateClipping(ClippingManager clipManager) {
		if(!d_capsEnabled) {
			return;
		}
		theTimer t = new theTimer();
		// The linked identity set keeps each display once, in insertion order, even when it is
		// both already capped and reported by the locator.
		Set<GeomDisplayMgr.CapDisplay> intersecting = new LinkedIdentityHashSet<>();
		for(CapDisplay d : getDisplayMap().values()) {
			if(d.containsCaps) {
				// Displays that currently show caps are revisited even if the new region no longer
				// cuts them, so their old caps get replaced.
				intersecting.add(d);
			}
		}
		ConvexHull r = clipManager.getClipRegion();
		IResult finder = (o, c) -> {
			// Objects wholly inside or outside the clip region are skipped; only those the region
			// cuts can gain caps.
			if(c != Containment.INTERSECTS) return;
			if(o instanceof IPyroGeomSrc) {
				CapDisplay d = getDisplay((IPyroGeomSrc) o);
				// Located objects without a display in this manager are ignored.
				if(d != null) intersecting.add(d);
			}
		};
		getMediator().getGeomLocator().find(r, finder, true);
		System.out.printf("Updating clip caps for %d/%d displays...", intersecting.size(), getDisplayMap().size());
		System.out.flush();
		for(CapDisplay d : intersecting) {
			d.update();
		}
		System.out.printf("done (%g s)%n", t.curr());
	}

	protected GridMergeUtil.MergeResult getGridBoundaries() {
		if(d_gridBoundaries == null) {
			// Only enabled grids are merged; the second argument is passed as an empty list.
			d_gridBoundaries = GridMergeUtil.mergeGrids(
					getMediator().getGridManager().flatten(new EnabledFilter()), Collections.emptyList());
		}
		return d_gridBoundaries;
	}

	protected PyroDrawProps getDrawProps() { return d_drawProps; }

	/**
	 * Acts as a one-shot hand-off: update stores a geometry and the next getDisplayGeom returns it
	 * and clears the slot, so a second read returns null until update is called again.
	 */
	private static class GeomSource implements IDisplayableGeomSrc {
		private DisplayGeom d_nextDisplay;

		public GeomSource() { }

		@Override public AABox getBounds() { return null; }
		@Override public boolean isVisible() {
			return true;
		}
		@Override public void setVisible(boolean vis) { }

		public void update(DisplayGeom disp) {
			d_nextDisplay = disp;
		}

		@Override
		public DisplayGeom getDisplayGeom(IDisplayProps props) {
			// Clearing after the read means each pushed geometry is handed out at most once.
			DisplayGeom disp = d_nextDisplay; d_nextDisplay = null;
			return disp;
		}
	}

	/**
	 * Holds the object source plus two pending slots and two native displays; the cap slot and
	 * display are null when caps are disabled, and every helper checks for that.
	 */
	public static class CapDisplay implements IPyroDisplay {
		private IDisplayableGeomSrc d_src;
		private final GeomSource d_uncappedSrc;
		private final GeomSource d_cappedSrc;
		private final GeomDisplay d_uncappedDisp;
		private final GeomDisplay d_cappedDisp;

		/**
		 * Set when cap generation produces primitives; updateClipping uses it to revisit this
		 * display on later clip changes.
		 */
		public boolean containsCaps = false;

		public CapDisplay(INativeDisplayProps props, IDisplayableGeomSrc src, boolean capsEnabled) {
			d_src = src;
			// Each display holds its own pending geometry. A vent keeps a proxy copy, so picks still
			// find the oriented vent; the copy shows the geometry handed to it.
			d_uncappedSrc = (src instanceof VentProxy) ? ((VentProxy) d_src).clone() : new GeomSource();
			d_cappedSrc = (capsEnabled) ? new GeomSource() : null;
			// Both pending slots are filled before the displays that read them are created.
			updateSources(props);

			d_uncappedDisp = new GeomDisplay(props, d_uncappedSrc);
			d_cappedDisp = (capsEnabled) ? new GeomDisplay(props, d_cappedSrc) : null;
		}

		public void setSource(IDisplayableGeomSrc src) {
			d_src = src;
			update();
		}

		@Override public void getDisplayObjs(RenderTarget target, Collection<? super IDisplayable> c) {
			switch(target) {
			case NORMAL:
				c.add(d_uncappedDisp);
				break;
			case CLIP_CAPS:
				// When caps are disabled the CLIP_CAPS target receives nothing from this display.
				if(d_cappedDisp != null) c.add(d_cappedDisp);
				break;
			}
		}

		private void apply(Consumer<GeomDisplay> action) {
			action.accept(d_uncappedDisp);
			if(d_cappedDisp != null) action.accept(d_cappedDisp);
		}

		@Override public void setSelected(boolean sel) { apply(d -> d.setSelected(sel)); }
		@Override public void setVisible(boolean vis) { apply(d -> d.setVisible(vis)); }

		private void updateSources(INativeDisplayProps props) {
			// When the source is a VentProxy made by getSource its pending slot is empty, so this
			// call builds the oriented, culled vent geometry.
			DisplayGeom disp = d_src.getDisplayGeom(props);
			DisplayGeom capDisp = DisplayGeom.EMPTY;

			if(d_cappedSrc != null && props instanceof PyroDrawProps) {
				PyroDrawProps myProps = (PyroDrawProps) props;
				ClippingManager clipManager = myProps.getClippingManager();
				// Caps are generated only with a clipping manager whose region actually clips
				// something; otherwise the cap geometry stays empty.
				if(clipManager != null && !clipManager.getClipRegion().acceptsAll()) {
					IElemSource texCoords = TexCoordGenerator.DEFAULT_OBJ;
					Object uToX = null;
					int texCoordsLoc = 0;
					IPropsSrc clipProps = clipManager.getClipProps();
					capDisp = GeomUtil.generateClipCaps(myProps, disp, clipManager.getClipRegion(), clipProps,
							true, texCoords);
					containsCaps = capDisp.node.getNumPrims(7) != 0;
				}
			}

			// convert to outlines
			if(disp instanceof PyroDisplayGeom && (((PyroDisplayGeom) disp).options & 1) != 0) {
				disp = GeomUtil.convertToOutline(disp);
				capDisp = GeomUtil.convertToOutline(capDisp);
			}
			d_uncappedSrc.update(disp);
			if(d_cappedSrc != null) d_cappedSrc.update(capDisp);
		}

		@Override
		public void update() {
			// The uncapped display's own properties drive the rebuild, so both geometries use the
			// same drawing properties.
			updateSources(d_uncappedDisp.getDisplayProps());
			// Each display then pulls the geometry just stored in its slot.
			apply(GeomDisplay::update);
		}
	}
	/**
	 * This class is a proxy for Vent display so back faces can be culled
	 * and pick rays work against the oriented geometry
	 */
	public static class VentProxy extends GeomSource implements IPickable, Cloneable {
		private final Vent d_vent;
		private final GeomDisplayMgr d_mgr;
		public VentProxy(Vent v, GeomDisplayMgr mgr) {
			d_vent = v; d_mgr = mgr;
		}

		@Override
		public VentProxy clone() { return new VentProxy(d_vent, d_mgr); }

		@Override
		public AABox getBounds() {
			return d_vent.getBounds();
		}

		/** Given this vent and a face orientation,
		 * get the orientation required to cull back faces.
		 * Returns null when no culling orientation can be determined. */
		private Elements.Orient getCullOrient(IFace f, Elements.Orient o) {
			if(d_vent.getOptions(1)) return null; // don't cull
			if(!(f instanceof IPolygon)) {
				return null;
			}
			Vector3d normal = d_vent.getNormal();
			// Example: for a vent with no normal whose face center lies on a grid boundary face,
			// the boundary plane normal is negated to give the facing direction; if no boundary
			// face contains the center, null is returned and the face is not culled.
			if(normal == null) {
				// no explicit normal: face away from the grid boundary the vent lies on
				GridMergeUtil.MergeResult boundaries = d_mgr.getGridBoundaries();
				Point3d c = f.getBoundingBox(new AABox()).getCenter();
				Iterator<Face> fi = boundaries.model.findFaces(new AABox(c)).iterator();
				if(fi.hasNext()) normal = Util3D.negate(fi.next().plane.getNormal());
				if(normal == null) {
					return null;
				}
			}
			assert(normal != null);
			// If the face normal for the current winding matches within 1e-9, the winding is kept;
			// otherwise the flipped winding is returned so the visible side faces along the
			// normal.
			if(normal.epsilonEquals(((IPolygon) f).getNormal(o.isCCW()), 1e-9)) {
				return o;
			} else
				return o.flip();
		}

		/** Get oriented geometry, with back faces culled where the
		 *  vent's facing direction can be determined. */
		@Override
		public DisplayGeom getDisplayGeom(IDisplayProps props) {
			// Geometry handed over through update() is shown as given.
			DisplayGeom next = super.getDisplayGeom(props);
			// Geometry pushed through update wins, so the copy held by CapDisplay shows exactly
			// what CapDisplay computed.
			if(next != null) {
				return next;
			}
			DisplayGeom disp = d_vent.getDisplayGeom(props);
			// The same option that disables culling in getCullOrient returns the vent geometry
			// unchanged here.
			if(d_vent.getOptions(1)) {
				return disp;
			}
			boolean modified = false;
			IGeomNode geom = disp.node.flatten();
			// Properties and element sets are looked up by the same index i, so the exploded
			// primitive list must stay in the original primitive order.
			List<IPrimitive> prims = thunderheadeng.geometry.objs.GeomUtil.explodeToTypes(geom.getLocalGeom(), 7);
			DisplayGeomBuilder g = new DisplayGeomBuilder();
			for(int i = 0; i < prims.size(); ++i) {
				IPrimitive p = prims.get(i);
				IPrimProps pprops = disp.props.get(i);
				IPropertySet elem = Elements.getPrimElements(geom.getLocalElements(), i);
				if(p instanceof IFace) {
					Elements.Orient orient = (Elements.Orient) ((IElemSource) elem.get(Elements.ORIENT)).getPrimElement(0);
					Elements.Orient cullOrient = getCullOrient((IFace) p, orient);
					if(cullOrient != null) {
						modified = true;
						int opts = pprops.getOptions();
						// Faces with a known culling orientation get an extra option bit, and
						// their orientation element is rewritten below to the chosen winding.
						pprops = pprops.setOptions(opts | 2);
						IPropertySet copy = Elements.copyOf(elem);
						copy.setIfNotDefault(Elements.ORIENT, (cullOrient == Elements.Orient.CCW) ? Elements.CCW : Elements.CW);
						elem = Elements.finalizeElements(copy);
					}
				}
				g.add(p, new UniformProps(pprops), elem);
			}
			if(!modified) {
				// If no face got a culling orientation the original vent geometry is returned as
				// is, without a rebuilt copy.
				return disp;
			}
			return g.finish().toDisplay();
		}

		/// State stuff - just delegate to vent
		@Override public boolean isVisible() { return d_vent.isVisible(); }
		@Override public void setVisible(boolean vis) { d_vent.setVisible(vis); }

		/// Implement IPickable - we can't use vent since its not oriented
		private DisplayGeom getPickGeom() {
			// Picking builds geometry with the manager's draw properties, so pick rays test the
			// same oriented faces that are drawn.
			return getDisplayGeom(d_mgr.getDrawProps());
		}

		public void getAll(Consumer<Object> collector, IIsectFilter filter) {
			// Collecting all candidates needs no orientation, so it goes straight to the vent.
			IPickable.getAll(d_vent, collector, filter);
		}
		@Override public void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull hull) {
			IPickable.pickBox(d_vent, this::getPickGeom, collector, filter, hull);
		}
		@Override public void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d origin,
										 Point3d target, Vector3d direction, ITest<AABox> box) {
			IPickable.pickPoints(d_vent, this::getPickGeom, collector, filter, origin, target, direction, box);
		}
	}
}
