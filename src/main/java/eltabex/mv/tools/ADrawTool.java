/*
 * Base class for drawing tools that build a preview shape from clicks and pass it to registered
 * listeners instead of drawing it themselves. The constructor stores the geometry space in the
 * shared props. It sets up a one-pass filtered snap that accepts only objects the tree view marks
 * as drawing-snappable. It also forwards every props change to the listeners as updateProps.
 * Subclasses call fireUpdate and fireRemove with a slot index as the preview changes, and
 * fireFinish when they are done. Both finish and cancel run reset before the base class, so each
 * subclass's reset happens first.
 */
package eltabex.mv.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3d;

import eltabex.EltaBex;
import eltabex.mv.gui.ValueEditorUtil;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;

public abstract class ADrawTool extends APyroTool implements ValueEditor.IListener {
	/**
	 * Listeners are kept in registration order. addListener skips duplicates, so each listener is
	 * notified once per event.
	 */
	private final List<Listener> d_listeners = new ArrayList<Listener>();

	public ADrawTool(IToolController controller, DrawProps props, DrawProps.GeomSpace space) {
		this(controller, props, new APyroTool.ToolFunc(), space);
	}

	public ADrawTool(IToolController controller, DrawProps props, IToolFunction inputFunc, DrawProps.GeomSpace space) {
		super(controller, props, inputFunc);
		props.set(DrawProps.GEOM_SPACE, space);

		setSnapInfo(SnapMode.FILTERED_ONE_PASS, getDefaultFilter());
		props.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				fireUpdateProps();
			}
		});
	}

	/**
	 * A new filter is built on each call, so a caller can change its other predicates without
	 * affecting other tools. The object test looks up the app's mediator each time it runs, not
	 * when the filter is created.
	 */
	public static DefaultIsectFilter getDefaultFilter() {
		DefaultIsectFilter f = new DefaultIsectFilter();
		f.obj = new Predicate<Object>() {
			@Override
			public boolean test(Object t) {
				return TVEntryPoints.ep(t).isDrawingSnappable(EltaBex.getApp().getMediator(), t);
			}
		};

		return f;
	}

	public abstract Class<? extends IGeom> getGeomType();

	@Override
	public Point3d getAngledSnapBasis() {
		// Angled snapping is measured from the last committed click, so uncommitted hover points
		// do not move the basis.
		return getClickHistory().getLastCommitted();
	}

	public void addListener(Listener I) {
		if (!d_listeners.contains(I))
			d_listeners.add(I);
	}

	public void removeListener(Listener I) {
		d_listeners.remove(I);
	}

	protected void fireRemove(int i) {
		for (Listener I : d_listeners)
			I.remove(i);
	}

	protected void fireUpdate(int i, IGeomNode geom, IPropsSrc props) {
		for (Listener I : d_listeners)
			I.updateGeom(i, geom, props);
	}

	protected void fireUpdateProps() {
		for (Listener I : d_listeners)
			I.updateProps();
	}

	protected void fireFinish(boolean journal) {
		for (Listener I : d_listeners)
			I.finish(journal);
	}

	protected boolean useQuickRepaint() {
		return true;
	}

	@Override
	public void finish() {
		reset();
		super.finish();
	}

	@Override
	public void cancel() {
		reset();
		super.cancel();
	}

	@Override
	protected void initValueEditor(ValueEditor edit) {
		ValueEditorUtil.configure(edit, "LOCATION", "OFFSET");
	}

	protected String getStatusMessage() {
		return getValueEditor().getStatusMessage();
	}

	public static interface Listener {
		public void updateGeom(int i, IGeomNode geom, IPropsSrc props);
		public void updateProps();
		public void remove(int i);
		public void finish(boolean journal);
	}
}
