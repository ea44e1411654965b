/*
 * Lets the user place one or more axis-aligned planes by clicking points. Each click becomes a
 * PlaneLoc (an axis plus a point) in a deque. The last entry may be an uncommitted probable
 * location that follows the cursor; it is replaced on every pointAdded and dropped by finish. The
 * axis comes from the AXIS draw property, or from the optional IAutoAxisChooser when that property
 * is null; tool toggling, the context menu and click-drag change it. After each change updateAll
 * refreshes the status message, a hover window showing the plane's coordinate, and preview
 * surfaces built from getPlanes.
 */
package eltabex.mv.tools;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.geom.Geometry;
import eltabex.gui.MenuBuilder;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.PlanarSurface;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HoverWindow;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

public class DrawPlaneGeomTool extends ADrawTool
{
	/**
	 * Picks an axis for a point when the AXIS property is null. It may return null, and chooseAxis
	 * then falls back to X.
	 */
	public static interface IAutoAxisChooser
	{
		public Geometry.Axis chooseAxis(final DrawPlaneGeomTool tool, final Point3d p);
	}

	private static class PlaneLoc
	{
		// Can't be null
		public final Geometry.Axis axis;
		// Can't be null
		public final Point3d p;
		public final boolean committed;

		public PlaneLoc(final Geometry.Axis axis, final Point3d p, final boolean committed)
		{
			this.axis = axis;
			this.p = p;
			this.committed = committed;
		}
	};

	private static final String LOCATION = "LOCATION";

	/**
	 * Plane locations in click order; only the last one may be uncommitted.
	 */
	private final Deque<PlaneLoc> d_planeLocs;

	/**
	 * When true, several planes can be committed and a Finish menu item is offered; when false,
	 * ToolFunc ends the tool after the first committed plane.
	 */
	private final boolean d_multiplePlanes;
	private final boolean d_axisAligned;
	// May be null
	private final IAutoAxisChooser d_autoAxisChooser;

	private PlaneHover d_planeHover;

	public DrawPlaneGeomTool(final IToolController tool_ctrl, final DrawProps props,
		final boolean multiplePlanes, final boolean axisAligned)
	{
		this(tool_ctrl, props, multiplePlanes, axisAligned, null);
	}

	public DrawPlaneGeomTool(final IToolController tool_ctrl, final DrawProps props,
		final boolean multiplePlanes, final boolean axisAligned, final IAutoAxisChooser auto_axis_chooser)
	{
		super(tool_ctrl, props, new ToolFunc(), DrawProps.GeomSpace.S2D);

		d_autoAxisChooser = auto_axis_chooser;
		d_multiplePlanes = multiplePlanes;
		d_axisAligned = axisAligned;

		d_planeLocs = new ArrayDeque<PlaneLoc>();

		addToggleListener(new IToggleListener() {
			public void toolToggled(final IPyroTool tool)
			{
				// Advance to next axis
				setAxis(getNextAxis());
				repaintSurface();
			}
		});
	}

	public Class<? extends IGeom> getGeomType() { return PlanarSurface.class; }

	protected void initValueEditor(final ValueEditor value_editor)
	{
	}

	protected PlaneHover getHoverWindow()
	{
		// Created on first use rather than in the constructor, with the component the tool is
		// attached to at that time.
		if(d_planeHover == null) d_planeHover = new PlaneHover(getAttachedComponent());
		return d_planeHover;
	}

	protected void addContextMenuActions(final MenuBuilder menu)
	{
		super.addContextMenuActions(menu);

		if(d_multiplePlanes)
		{
			menu.add(new FinishAction());
			menu.addSeparator();
		}

		final List<BooleanAction> axes = new ArrayList<BooleanAction>();
		// One mutually exclusive entry per allowable axis, plus a null entry for automatic choice
		// when a chooser exists.
		for(final Geometry.Axis a : getAllowableAxes()) axes.add(new PlaneAction(a));
		menu.addMutuallyExclusive(axes);
	}

	protected boolean getSnapToWorkingPlane() { return false; }

	public void activate()
	{
		super.activate();

		// Ensure the current axis is still allowed
		if(!getAllowableAxes().contains(getAxis())) setAxis(getAllowableAxes().get(0));

		getHoverWindow().attach();
	}

	public void deactivate()
	{
		getHoverWindow().detach();
		super.deactivate();
	}

	public void reset()
	{
		d_planeLocs.clear();
		updateGeom();

		super.reset();
	}

	public Point3d getAngledSnapBasis() { return null; }

	private void updateAll()
	{
		updateStatusMessage();
		updateHoverWindow();
		updateGeom();
	}

	/**
	 * @param axis If {@code null}, axis will be chosen automatically
	 */
	protected void setAxis(final Geometry.Axis axis)
	{
		// Returns early when nothing changes, which avoids a redundant refresh; null is a valid
		// value and means automatic.
		if(getProps().get(DrawProps.AXIS) == axis) return;

		getProps().set(DrawProps.AXIS, axis);

		// Update probable location
		if(!d_planeLocs.isEmpty() && !d_planeLocs.peekLast().committed)
		{
			// Only the uncommitted probable location takes the new setting and keeps its point;
			// committed locations keep the axis they were placed with.
			final PlaneLoc l = d_planeLocs.removeLast();
			d_planeLocs.addLast(new PlaneLoc(chooseAxis(l.p), l.p, l.committed));
		}

		updateAll();
	}
	protected Geometry.Axis getAxis() { return getProps().get(DrawProps.AXIS); }

	protected void updateHoverWindow()
	{
		if(d_planeLocs.isEmpty()) getHoverWindow().setVisible(false);
		else
		{
			final PlaneLoc l = d_planeLocs.peekLast();
			// The hover window shows the last location's axis and its coordinate along that axis.
			getHoverWindow().setPlane(l.axis, l.axis.getVal(l.p));
		}
	}

	public void pointAdded(final MouseHistory hist, final MouseHistory.Point p)
	{
		// Removes any probable location
		if(!d_planeLocs.isEmpty() && !d_planeLocs.peekLast().committed) d_planeLocs.removeLast();

		// Repaints are paused so that the several geometry and status updates below result in a
		// single repaint at resumeRepaint.
		pauseRepaint();

		if(!p.committed && p.dragged)
		{
			final List<Point3d> points = hist.getAllPoints();
			if(points.size() >= 2)
			{
				final Point3d p1 = points.get(points.size() - 2);
				final Point3d p2 = points.get(points.size() - 1);
				final double[] d =
				{
					Math.abs(p1.x - p2.x),
					Math.abs(p1.y - p2.y),
					Math.abs(p1.z - p2.z)};
				// Picks the index of the smallest coordinate change of the drag. For example, a
				// drag from (0,0,0) to (2,0.1,3) gives d = {2, 0.1, 3} and a = 1. The strict
				// comparison keeps the lower index on ties.
				int a = 0;
				double val = d[a];
				for(int i = 1; i < 3; i++)
					if(d[i] < val) { val = d[i]; a = i; }

				final Geometry.Axis axis = Geometry.Axis.values()[a];

				// Note that we aren't preserving the property setting, but we want to
				// update the probable location to the same axis
				if(getAxis() != null) setAxis(axis);

				if(!d_planeLocs.isEmpty())
				{
					// Replace probable location
					final PlaneLoc l = d_planeLocs.removeLast();
					// The probable location was removed at the top of this method, so this
					// re-orients the most recently committed location to the dragged axis and
					// keeps its point.
					d_planeLocs.addLast(new PlaneLoc(axis, l.p, true));
				}
			}
		}

		// Don't define a new plane on click-drag move
		if(!p.dragged)
			d_planeLocs.add(new PlaneLoc(chooseAxis(p.p), p.p, p.committed));

		updateAll();

		resumeRepaint();
	}

	protected Geometry.Axis chooseAxis(final Point3d p)
	{
		final Geometry.Axis axis = getAxis();
		// An explicit axis always wins over the automatic chooser.
		if(axis != null) return axis;

		if(d_autoAxisChooser != null)
		{
			final Geometry.Axis a = d_autoAxisChooser.chooseAxis(this, p);
			if(a != null) return a;
		}

		System.out.println("Could not determine auto axis");
		return Geometry.Axis.X;
	}

	protected Geometry.Axis getNextAxis()
	{
		final List<Geometry.Axis> axes = getAllowableAxes();
		final int i = axes.indexOf(getAxis());
		// Cycles through the allowable list. For example, with [null, X, Y] and current Y (i = 2),
		// next = 3 % 3 = 0, which is automatic mode. An axis missing from the list restarts at
		// index 0.
		final int next = i < 0 ? 0 : (i + 1) % axes.size();
		return axes.get(next);
	}

	public List<Geometry.Axis> getAllowableAxes()
	{
		final Set<Geometry.Axis> allowable = EnumSet.allOf(Geometry.Axis.class);

		// Removes the axis closest to the view direction
		if(getView().getCamera() instanceof OrthoCamera)
		{
			// In an orthographic view, the axis closest to the view direction is removed from the
			// choices.
			final int c = Util3D.getClosestAxis(Util3D.normalize(getView().getCamera().getViewVector()));
			allowable.remove(Geometry.Axis.values()[c]);
		}

		final List<Geometry.Axis> axes = new ArrayList<Geometry.Axis>();
		// Null is placed first to stand for automatic choice, so activate's fallback to index 0
		// picks automatic mode whenever a chooser exists.
		if(d_autoAxisChooser != null) axes.add(null);
		axes.addAll(allowable);
		return axes;
	}

	public void finish()
	{
		// Remove any probable location
		if(!d_planeLocs.isEmpty() && !d_planeLocs.getLast().committed) d_planeLocs.removeLast();

		updateGeom();

		// Success means at least one committed location remains after the probable one is dropped.
		fireFinish(!d_planeLocs.isEmpty());
		super.finish();
	}

	protected void updateGeom()
	{
		if(d_planeLocs.isEmpty())
		{
			fireRemove(0);
			return;
		}

		final List<Plane3d> planes = getPlanes();

		// Plane preview
		final List<IGeom> geoms = new ArrayList<IGeom>(planes.size());
		for(final Plane3d p : planes) geoms.add(new PlanarSurface(p));
		fireUpdate(0, GeomNodeUtil.newNode(GeomUtil.group(geoms)), null);
	}

	public List<Plane3d> getPlanes()
	{
		final List<Plane3d> planes = new ArrayList<Plane3d>(d_planeLocs.size());
		for(final PlaneLoc l : d_planeLocs)
		{
			final UnitDouble val = l.axis.getVal(l.p);
			final Vector3d v = l.axis.toVec();
			// Plane coefficients are the axis vector and the negated coordinate in Geometry.LU.
			// For example, a vector of (0,0,1) and a value of 3 give (0, 0, 1, -3), that is z - 3
			// = 0.
			planes.add(new Plane3d(v.x, v.y, v.z, -val.getValue(Geometry.LU)));
		}
		return planes;
	}

	protected String getStatusMessage()
	{
		final List<String> msgs = new ArrayList<String>();

		if(d_multiplePlanes)
			msgs.add(Intl.intl("Multi-click to set locations. Right-click to finish."));

		msgs.add(Intl.intl("Click-drag to change orientation"));

		final Geometry.Axis a = getNextAxis();
		// A null next axis means the next toggle switches to automatic mode.
		if(a != null) msgs.add(String.format(Intl.intl("Press CTRL to specify <i>%s axis</i>"), a.toString()));
		else msgs.add(Intl.intl("Press CTRL to choose axis automatically"));

		String msg = "<html>";
		// Each message is wrapped in escaped angle brackets inside one HTML string.
		for(final String s : msgs) msg += "&lt;" + s + "&gt;";
		msg += "</html>";
		return msg;
	}

	private static String getActionName(final Geometry.Axis a)
	{
		if(a != null) return String.format(Intl.intl("Set axis to %s"), a.toString());
		else return Intl.intl("Choose axis automatically");
	}

	private static class PlaneHover extends HoverWindow
	{
		private Geometry.Axis d_axis;
		private UnitDouble d_val;

		public PlaneHover(final Component initialParent)
		{
			super(initialParent);
		}

		public void setPlane(final Geometry.Axis a, final UnitDouble val)
		{
			d_axis = a;
			d_val = val;
			update();
		}

		public void update()
		{
			// The window stays hidden until setPlane has supplied both an axis and a value.
			if(d_axis == null || d_val == null) { setVisible(false); return; }

			// The value is shown in the application's current length unit.
			final Unit u = EltaBex.getApp().getUnitSystem().getLengthUnit();
			final String label = String.format("%s = %s", d_axis.toString(), Global.format(d_val.getValue(u), u));

			// The content is rebuilt on every update, and pack resizes the window to the new
			// label.
			getContentPane().removeAll();
			final GridBagHelper gbh = new GridBagHelper(getContentPane());
			gbh.addFilledRow(label);
			gbh.finalizeRows();
			pack();

			setVisible(true);
			repaint();
		}
	}

	public class PlaneAction extends BooleanAction
	{
		// May be {@code null}
		private final Geometry.Axis axis;

		public PlaneAction(final Geometry.Axis a)
		{
			// The initial selection reflects the axis that is current when the menu is built.
			super(getActionName(a), a == getAxis());
			axis = a;
		}

		protected void stateChanged()
		{
			// Only selection acts; the deselection caused by the exclusive group is ignored.
			if(isSelected()) setAxis(axis);
		}
	}

	public class FinishAction extends guiAction
	{
		public FinishAction() { super(Intl.intl("Finish")); }
		public void actionPerformed(final ActionEvent event) { finish(); }
	}

	protected static class ToolFunc extends APyroTool.ToolFunc<DrawPlaneGeomTool>
	{
		@Override
		public void mouseReleased(final DrawPlaneGeomTool tool, final MouseEvent event)
		{
			super.mouseReleased(tool, event);

			// After the base release handling, single-plane mode finishes as soon as the last
			// location is committed.
			if(!tool.d_multiplePlanes && !tool.d_planeLocs.isEmpty() && tool.d_planeLocs.peekLast().committed)
				tool.finish();
		}
	}
}
