/*
 * Lets the user draw a duct between two HVAC nodes, either by clicking nodes in the view or by
 * picking them in the value editor. The snap filter accepts only HvacNode picks that differ from
 * the node of the last committed click and that pass HvacDuct's node filter. Every point added to
 * the click history goes through pointAdded, which collects the snapped nodes. With one node it
 * previews a green stippled line to the cursor; with two it builds the DuctGeom and finishes on a
 * committed click. valueEditorChanged turns an editor choice into a snap point, so both kinds of
 * input share this path.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.gui.NamedObjFormat;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.RayPointProx;
import thunderheadeng.scene3d.tools.MouseHistory;

public class DrawHvacDuctTool extends ADrawTool
{
	private static final String VALTYPE_NODE1 = "NODE1";
	private static final String VALTYPE_NODE2 = "NODE2";

	private HvacDuct.DuctGeom d_geom;

	public DrawHvacDuctTool(final IToolController tool_ctrl, final DrawProps props)
	{
		super(tool_ctrl, props, DrawProps.GeomSpace.S1D);

		// The node filter is fetched once here and captured by the anonymous snap filter below.
		final Predicate filter = HvacDuct.getNodeFilter();
		setSnapInfo(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(HvacNode.class) {
			@Override
			public boolean acceptPickObject(final Object o)
			{
				if(!(o instanceof HvacNode)) return false;
				final HvacNode node = (HvacNode)o;
				// Must not be same as previous node (only applies while drawing edge)
				if(getNode(getClickHistory().getLastCommittedPoint()) == node) return false;
				// Must pass intrinsic filter
				return filter.test(node);
			}
		});
	}

	protected void initValueEditor(final ValueEditor value_editor)
	{
		final NamedObjFormat format = new NamedObjFormat(EltaBex.getApp().getMediator(),
			EltaBex.getApp().getMediator().getObstructions(), HvacNode.class);

		value_editor.addChoice(VALTYPE_NODE1, new ValueEditor.Choice(Intl.intl("Node A"), new guiFormattedFld(format, null)));
		value_editor.addChoice(VALTYPE_NODE2, new ValueEditor.Choice(Intl.intl("Node B"), new guiFormattedFld(format, null)));
	}

	public void valueEditorChanged(final ValueEditor value_editor, final boolean from_field)
	{
		final HvacNode value = (HvacNode)value_editor.getValue();

		if(value != null)
		{
			final Point3d l = value.getLocation();

			// Without a view the screen position falls back to the origin; it only feeds the stick
			// point and the proximity depth.
			final Point3d s = getView() != null ? getView().worldToScreen(l) : new Point3d();

			final Point2d stick = new Point2d(s.x, s.y);
			// A vertex intersection whose object is the node itself, so getNode can recover the
			// node from this history point exactly as from a real pick.
			final IsectInfo i = new IsectInfo(GeomType.VERTEX, value, l, ()->new Point(l), IPrimProps.DEF, new RayPointProx(s.z, 0.0));
			final CursorTool.SnapInfo p = new CursorTool.SnapInfo(System.currentTimeMillis(), stick, l, Arrays.asList(i), new Point3d[]{l});
			getClickHistory().addPoint(p, from_field);

			if(from_field)
			{
				// This is only done from the field, not from outside
				final CursorTool.SnapInfo p1 = getP1();
				// After the field's node is added, the point from getP1, if any, is appended again
				// so that it becomes the latest history entry.
				if(p1 != null) getClickHistory().addPoint(p1, false);
			}
		}

		updateEditorState(false);
	}

	protected void updateEditorState(final boolean sync_value)
	{
		final ValueEditor value_editor = getValueEditor();
		// The editor asks for Node A until a committed click has yielded a node, and then asks for
		// Node B.
		value_editor.setValueType(getNodes(true).isEmpty() ? VALTYPE_NODE1 : VALTYPE_NODE2);
		if(sync_value)
		{
			MouseHistory mouse_history = getClickHistory();
			HvacNode sel_obj = null;
			if(!mouse_history.getHistory().isEmpty())
			{
				// The last history point, committed or not, decides the shown value; it is null
				// when that point snapped to no node.
				sel_obj = getNode(getClickHistory().getHistory().getLast());
			}
			value_editor.setValue(sel_obj);
		}
	}

	public Class<? extends IGeom> getGeomType() { return HvacDuct.DuctGeom.class; }

	public Point3d getAngledSnapBasis() { return null; }
	protected boolean getSnapToWorkingPlane() { return false; }

	public void finish()
	{
		// Reports success only if a duct geometry was built, which needs two collected nodes.
		fireFinish(d_geom != null);
		super.finish();
	}

	public void reset()
	{
		fireRemove(0);
		d_geom = null;

		super.reset();
	}

	public void pointAdded(final MouseHistory hist, final MouseHistory.Point p)
	{
		// Uncommitted points are included, so hovering over a second node already previews the
		// full duct.
		final List<HvacNode> nodes = getNodes(false);

		if(nodes.size() >= 2)
		{
			// Only the first two nodes are used. For example, with A committed and the cursor
			// snapped to B, nodes is [A, B].
			d_geom = new HvacDuct.DuctGeom(nodes.get(0), nodes.get(1));

			fireUpdate(0, GeomNodeUtil.newNode(d_geom), null);

			// A committed second node ends the tool; an uncommitted one only updates the preview.
			if(p.committed) finish();
		}
		else if(nodes.size() == 1)
		{
			// Preview line

			final List<IGeom> geoms = new ArrayList<IGeom>(2);
			final PropsBuilder props = new PropsBuilder();

			geoms.add(new Point(nodes.get(0).getLocation()));
			props.add(new IPrimProps.Vertex(Color.GREEN, 10));

			// The line runs from the first node to the latest cursor position p.p, whether or not
			// that position snapped to anything.
			geoms.add(new LineSeg(nodes.get(0).getLocation(), p.p));
			props.add(new IPrimProps.Edge(Color.GREEN, 3, IPrimProps.DEF_STIPPLE, 0));

			fireUpdate(0, GeomNodeUtil.newNode(GeomUtil.group(geoms)), props.finalizeProps());
		}
		else if(nodes.isEmpty())
		{
			// Empty preview
			fireUpdate(0, DisplayGeom.EMPTY.node, DisplayGeom.EMPTY.props);
		}

		repaintSurface();
	}

	/**
	 * Walks the click history in order and keeps a node only for points that snapped to one;
	 * committed_only skips hover points.
	 */
	protected List<HvacNode> getNodes(final boolean committed_only)
	{
		final List<HvacNode> nodes = new ArrayList<HvacNode>();
		for(final MouseHistory.Point p : getClickHistory().getHistory())
		{
			if(committed_only && !p.committed) continue;
			final HvacNode n = getNode(p);
			if(n != null) nodes.add(n);
		}
		return nodes;
	}

	/**
	 * Returns the first HvacNode among the point's snaps, or null for a null point, a point
	 * without snap info, or a point with no node.
	 */
	private static HvacNode getNode(final MouseHistory.Point p) {
		if(p != null && p.snap != null) {
			for(final IsectInfo i : p.snap.snaps) {
				if(i.obj instanceof HvacNode) return (HvacNode)i.obj;
			}
		}
		return null;
	}
}
