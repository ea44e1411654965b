/*
 * Keeps one ModelGridSnapper per Grid, fills the set from the model's flattened grid list in
 * addAll, and keeps it in step with grid change, add and remove events in processEvents.
 * Visibility, bounds and every picking call are passed on to the children. After each change to
 * the set, update hands this composite to the mediator's geometry locator. The active floor is
 * pushed to existing children when set and given to new ones in create, so grids added later get
 * the current floor. Nothing is drawn here.
 */
package eltabex.mv.snappers;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.mv.displays.GridDisplayManager;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;

public class CompositeModelGridSnapper implements IGridSnapper {
	
	private final GridDisplayManager d_dispMgr;
	/**
	 * Keyed by reference, so two grids that compare equal still each get their own snapper.
	 */
	private final Map<Grid,ModelGridSnapper> d_snappers;
	
	private boolean d_visible;
	private boolean d_cellPickingEnabled;
	private Floor d_activeFloor;
	
	public CompositeModelGridSnapper(GridDisplayManager dispMgr) {
		d_dispMgr = dispMgr;
		d_snappers = new IdentityHashMap<>();
		d_visible = true;
		d_cellPickingEnabled = false;
		d_activeFloor = null;
	}
	
	@Override
	public void setVisible(boolean visible) {
		d_visible = visible;
	}
	
	@Override
	public boolean isVisible() {
		
		// Visible only when the composite flag is on and at least one child is visible; with no
		// children the result is false.
		if (!d_visible) {
			return false;
		}
		
		for (ModelGridSnapper snapper : d_snappers.values()) {
			if (snapper.isVisible()) {
				return true;
			}
		}
		
		return false;
	}
	
	public void setActiveFloor(Floor activeFloor) {
		d_activeFloor = activeFloor;
		for (ModelGridSnapper snapper : d_snappers.values()) {
			snapper.setActiveFloor(d_activeFloor);
		}
	}
	
	@Override
	public AABox getBounds() {
		// Starts from a new box and grows it by each child's grid bounds.
		AABox box = new AABox();
		for (ModelGridSnapper snapper : d_snappers.values()) {
			box.add(snapper.getBounds());
		}
		return box;
	}
	
	public void removeAll() {
		d_snappers.clear();
		update();
	}
	
	public void addAll(PyroMod mod) {
		for (Grid grid : mod.getGridManager().flatten()) {
			d_snappers.put(grid, create(grid));
		}
		update();
	}
	
	private ModelGridSnapper create(Grid grid) {
		ModelGridSnapper snapper = new ModelGridSnapper(d_dispMgr, grid);
		snapper.setActiveFloor(d_activeFloor);
		return snapper;
	}
	
	/**
	 * Called once after each bulk change, not once per grid.
	 */
	protected void update() {
		d_dispMgr.getMediator().getGeomLocator().update(this);
	}
	
	public void processEvents(Events evts) {
		
		boolean dirty = false;
		IEventRecord<Grid> rec = evts.getEvents(Grid.class);
		
		// Changed grids keep their snapper and only recompute its cached line positions; the grid
		// is expected to be in the map already.
		for (Grid grid : rec.getChangedObjs(EventChannel.EVT_GENERAL)) {
			ModelGridSnapper snapper = d_snappers.get(grid);
			snapper.resetData();
			dirty = true;
		}
		
		for (Grid grid : rec.getAddedObjs()) {
			ModelGridSnapper snapper = create(grid);
			d_snappers.put(grid, snapper);
			dirty = true;
		}
		
		for (Grid grid : rec.getRemovedObjs()) {
			d_snappers.remove(grid);
			dirty = true;
		}
		
		// The locator is refreshed at most once per batch of events, and only if something
		// changed.
		if (dirty) {
			update();
		}
		
	}
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return DisplayGeom.EMPTY;
	}
	
	@Override
	public void pickBox(IBoxCollector b, IIsectFilter filter, ConvexHull hull) {
		
		// A filter that rejects this pick type stops the call before any child is visited.
		if (!filter.acceptPickObjType(ModelGridSnapper.class)) {
			return;
		}
		
		for (ModelGridSnapper snapper : d_snappers.values()) {
			snapper.pickBox(b, filter, hull);
		}
		
	}
	
	@Override
	public void getAll(Consumer<Object> objs, IIsectFilter filter) {
		
		if (!filter.acceptPickObjType(ModelGridSnapper.class)) {
			return;
		}
		
		for (ModelGridSnapper snapper : d_snappers.values()) {
			snapper.getAll(objs, filter);
		}
		
	}
	
	@Override
	public void pickPoints(IIsectCollector c, IIsectFilter f, Point3d start, Point3d end, Vector3d line, ITest<AABox> test) {
		
		if (!f.acceptPickObjType(ModelGridSnapper.class)) {
			return;
		}
		
		// Children are skipped when hidden or when their bounds fail the test, before the more
		// costly per-grid point pick runs; pickBox and getAll do not pre-test bounds.
		for (ModelGridSnapper snapper : d_snappers.values()) {
			if (snapper.isVisible()) {
				if (test.test(snapper.getBounds()).positive) {
					snapper.pickPoints(c, f, start, end, line, test);
				}
			}
		}
		
	}
	
	@Override
	public void pickCells(IIsectCollector c, Point3d start, Vector3d line, ITest<AABox> test) {
		
		// Cell picking has no pick-type check and only pre-tests visibility and bounds.
		for (ModelGridSnapper snapper : d_snappers.values()) {
			if (snapper.isVisible()) {
				if (test.test(snapper.getBounds()).positive) {
					snapper.pickCells(c, start, line, test);
				}
			}
		}
		
	}
	
}
