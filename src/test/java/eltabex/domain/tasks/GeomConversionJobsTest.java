/*
 * Runs the geometry conversions of the objects' context menu against a fresh model and checks the
 * resulting bounds, block volumes, FDS text and undo. Each test builds its objects through the
 * task manager on the event thread, either with add or with addBox. It then clicks the menu entry
 * with menu and answers any dialog through answer. Finally it reads the model back through members
 * and bounds.
 */
package eltabex.domain.tasks;

import static eltabex.mv.ViewFixture.answer;
import static eltabex.mv.ViewFixture.addBox;
import static eltabex.mv.ViewFixture.edt;
import static eltabex.mv.ViewFixture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenuItem;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.junit.Before;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.actions.Actions;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Polygon;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.ValueField;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * The geometry conversions of the objects' context menu: combine into an obstruction or
 * a hole, convert to FDS blocks, scale, convert CAD lines to walls.
 */
public class GeomConversionJobsTest {
	/**
	 * A new model is made before every test, so no test sees objects left by another.
	 */
	private PyroMod d_mod;

	@Before
	public void setUp() {
		d_mod = new EltaBex().getMediator();
	}

	/**
	 * Grids go to the grid manager and everything else to the obstructions. Adding through the
	 * task manager puts the add on the undo stack like a user edit.
	 */
	private <T extends IPyroObject> T add(T obj) throws Exception {
		edt(() -> d_mod.getTaskManager().exec(new AddTask(obj instanceof Grid ? d_mod.getGridManager() : d_mod.getObstructions(), obj), "add"));
		return obj;
	}

	private static String bounds(Object obj) {
		// Compared as text, for example "AABox[(2.0, 0.0, 0.0) - (6.0, 2.0, 1.0)]", so a failure
		// shows the whole box.
		return ((IPyroGeomSrc) obj).getGeom().getBoundingBox(new AABox()).toString();
	}

	/** Runs the entry of the context menu the objects get in the tree and the 3D view. */
	private static void menu(String item, Object... sel) {
		// Only the menu's top-level components are searched, so an entry inside a submenu is not
		// found and ends in the AssertionError below.
		for (Component c : Actions.getContextMenu(Arrays.asList(sel)).getComponents())
			if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText())) {
				((JMenuItem) c).doClick();
				return;
			}
		throw new AssertionError(item);
	}

	private List<IPyroObject> members() {
		// A copy, so a list taken before an undo or conversion keeps its old contents for
		// comparison.
		return new ArrayList<>(d_mod.getObstructions().getMembers());
	}

	@Test
	public void combineIntoObstructionOrHole() throws Exception {
		add(new Grid("MESH", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(10, 4, 2, SI.METER), 20, 8, 4));
		Obstruction a = addBox(d_mod, "B", 0, 0, 0, 1, 1, 1), b = addBox(d_mod, "B", 2, 0, 0, 3, 2, 1);
		// Box a moves from (0,0,0)-(1,1,1) to (5,0,0)-(6,1,1). Combined with b at (2,0,0)-(3,2,1),
		// the union gives the bounds asserted below.
		edt(() -> d_mod.getTaskManager().exec(new TranslateTask(d_mod, Arrays.asList(a), 0, new UnitPoint3D(5, 0, 0, SI.METER)), "move"));
		edt(() -> menu("Combine into Obstruction", a, b));
		assertEquals(1, members().size());
		assertEquals("AABox[(2.0, 0.0, 0.0) - (6.0, 2.0, 1.0)]", bounds(members().get(0)));
		String fds = eltabex.gui.JobsFixture.fds(d_mod);
		assertTrue("the moved box is written where it stands: " + fds, fds.contains("XB=5.0000000E000,6.0000000E000"));
		// Undoing the combine must give back both original objects in their original order.
		edt(() -> d_mod.getTaskManager().undo());
		assertEquals(Arrays.asList(a, b), members());
		edt(() -> menu("Combine into Hole", a, b));
		assertTrue(members().get(0) instanceof Hole);
	}

	@Test
	public void convertToFdsBlocks() throws Exception {
		add(new Grid("MESH", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 4, 1, SI.METER), 8, 8, 2));
		Polygon triangle = new Polygon(new Point3d[] { new Point3d(0, 0, 0), new Point3d(2, 0, 0), new Point3d(0, 2, 0) });
		Obstruction a = add(new Obstruction("T", GeomNodeUtil.newNode(new ExtrudedPoly(triangle, new Vector3d(0, 0, 1))),
				new Surface[] { d_mod.getDefaultSurface() }));
		edt(() -> menu("Convert to FDS Blocks", a));
		ModelComposite blocks = (ModelComposite) members().get(0);
		double volume = 0;
		for (Obstruction o : blocks.flatten(Obstruction.class)) {
			AABox b = o.getGeom().getBoundingBox(new AABox());
			assertTrue(o.getGeom().flatten().getLocalGeom() instanceof AABoxGeom);
			volume += b.getWidth() * b.getDepth() * b.getHeight();
		}
		// the cells of 0.5 x 0.5 x 1 that the triangle covers: 4 + 3 + 2 + 1 in its rows
		assertEquals(2.5, volume, 1e-9);
		// The blocks start at (0,0,0)-(2,2,1). If a move were applied once to the group and again
		// to each block, the blocks would end at x=2 rather than x=1.
		edt(() -> d_mod.getTaskManager().exec(new TranslateTask(d_mod, Arrays.asList(blocks), 0, new UnitPoint3D(1, 0, 0, SI.METER)), "move"));
		assertEquals("a moved group moves its blocks once", "AABox[(1.0, 0.0, 0.0) - (3.0, 2.0, 1.0)]", bounds(blocks));
	}

	@Test
	public void scale() throws Exception {
		Obstruction a = addBox(d_mod, "B", 1, 1, 0, 2, 2, 1);
		answer("OK", dlg -> {
			List<ValueField<Double>> scale = field(dlg, "d_scale");
			List<ValueField<UnitDouble>> base = field(dlg, "d_base");
			// Only the X factor is set, so Y and Z keep the dialog's values. X runs from 1 to 2
			// and scales about base 1 by 3, so it ends at 1+3*(2-1)=4.
			scale.get(0).setValue(3.0);
			for (ValueField<UnitDouble> b : base)
				b.setValue(new UnitDouble(1, SI.METER));
		}, () -> menu("Scale...", a));
		assertEquals("AABox[(1.0, 1.0, 0.0) - (4.0, 2.0, 1.0)]", bounds(a));
	}

	@Test
	public void scaleKeepsFlowDirection() throws Exception {
		FlowMeasurer flow = new FlowMeasurer("F", Quantity.VOLUME_FLOW.create(),
				new AARectangle((byte) 2, 1, 1, 1, 2, 2, false), FlowMeasurer.FLOWDIR_NEG);
		edt(() -> d_mod.getTaskManager().exec(new AddTask(d_mod.getDevices(), flow), "add"));
		answer("OK", dlg -> {
			List<ValueField<Double>> scale = field(dlg, "d_scale");
			List<ValueField<UnitDouble>> base = field(dlg, "d_base");
			// All three axes are doubled about 0, so the rectangle's plane value doubles to the 2
			// checked below, while its flow direction must stay negative.
			for (int i = 0; i < 3; i++) {
				scale.get(i).setValue(2.0);
				base.get(i).setValue(new UnitDouble(0, SI.METER));
			}
		}, () -> menu("Scale...", flow));
		assertEquals(2, flow.getRect().d_planeVal, 1e-9);
		assertEquals(FlowMeasurer.FLOWDIR_NEG, flow.getFlowDir());
	}

	@Test
	public void cadLinesToWalls() throws Exception {
		GenericGeomSrc cad = add(new GenericGeomSrc("CAD", GeomNodeUtil.newNode(new PolyLine(new Point3d(0, 0, 0), new Point3d(4, 0, 0),
				new Point3d(4, 3, 0))), new UniformProps(IPrimProps.DEF)));
		// With a wall 0.2 thick, each side reaches 0.1 past the line. The walls end at the line's
		// ends, which gives y -0.1 and x 4.1 at the corner, while x 0 and y 3.0 stay put. The
		// height 2.75 is not set here, so it comes from the dialog.
		answer("OK", dlg -> ((ValueField<UnitDouble>) field(dlg, "d_thickness")).setValue(new UnitDouble(0.2, SI.METER)),
				() -> menu("Convert CAD Lines to Walls...", cad));
		Obstruction wall = (Obstruction) members().get(0);
		IGeom geom = wall.getGeom().flatten().getLocalGeom();
		assertTrue(geom instanceof WallGeom);
		assertEquals("AABox[(0.0, -0.1, 0.0) - (4.1, 3.0, 2.75)]", bounds(wall));
	}
}
