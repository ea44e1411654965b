/*
 * Drives the 3D view's drawing, editing and measuring tools through one ViewFixture, and checks
 * the model objects, undo results and popups that the gestures leave. The fixture is opened once
 * for the class and disposed after it. Before each test the model is reset, the sketch grid is set
 * to 0.5 and the view is put in 2D over a 10 × 10 × 3 box, so snapped clicks land on half-metre
 * points. Work that touches Swing runs inside edt jobs, and most assertions run afterwards on the
 * test thread. Tools and the unit system live in the shared fixture, so a setting that one test
 * changes carries into later tests unless that test restores it.
 */
package eltabex.mv.tools;

import static eltabex.mv.ViewFixture.addBox;
import static eltabex.mv.ViewFixture.edt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.domain.Grid;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.view.ViewMode;
import eltabex.domain.zones.Zone;
import eltabex.gui.JobsFixture;
import eltabex.gui.MenuBuilder;
import eltabex.mv.ViewFixture;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.gui.HoverWindow;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * The drawing and editing tools of the 3D view and the measure tool (with the
 * unit systems), driven by mouse events on the view looking down on the XY plane, with the
 * sketch grid at 0.5.
 */
public class GeometryToolJobsTest {
	/**
	 * The fixture is static and kept for the whole class, so tool properties and the chosen unit
	 * system persist from one test to the next.
	 */
	private static ViewFixture f;
	/** the height of the New Wall tool when the window has just opened */
	private static Object s_firstWallHeight;

	@BeforeClass
	public static void setUpClass() throws Exception {
		f = new ViewFixture();
		// Read once here, before any test can draw with the New Wall tool or change its
		// properties, so wallsAndRooms checks the opening default rather than whatever an earlier
		// test left.
		edt(() -> s_firstWallHeight = ((APyroTool) f.tool("New Wall")).getProps().get(DrawProps.HEIGHT));
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
		f.dispose();
	}

	@Before
	public void setUp() throws Exception {
		edt(() -> {
			// Resetting at the start of each test gives every test an empty model whatever ran
			// before; the 0..10 × 0..10 × 0..3 view is the frame that all click coordinates refer
			// to.
			f.mod.resetModel(true);
			f.mv.setSketchGridSpacing(0.5);
			f.view(ViewMode.MV_2D, new AABox(0, 0, 0, 10, 10, 3));
		});
	}

	/** The model objects of the type, holes not counted as obstructions. */
	private static <T> ArrayList<T> all(Class<T> type) {
		ArrayList<T> objs = new ArrayList<>();
		// Compares with getClass() rather than instanceof, so only objects of exactly that class
		// are collected and subclasses fall out; the list keeps getAllGeom order, which the tests
		// index into.
		for (IPyroGeomSrc o : f.mod.getAllGeom())
			if (o.getClass() == type)
				objs.add(type.cast(o));
		return objs;
	}

	/** Asserts the bounds of the object, to a hundredth (a pixel) where no snap makes them exact. */
	private static void assertBox(Object obj, double... minMax) {
		AABox b = ((IPyroGeomSrc) obj).getGeom().getBoundingBox(new AABox());
		double[] got = { b.getMin().x, b.getMin().y, b.getMin().z, b.getMax().x, b.getMax().y, b.getMax().z };
		// The message lists all six actual values, min x, y, z and then max x, y, z, so a failure
		// shows the whole box.
		for (int i = 0; i < 6; i++)
			assertEquals(Arrays.toString(got), minMax[i], got[i], 0.01);
	}

	/** Runs the entry of the tool's context menu (what a right click shows), or of one of its submenus. */
	private static void menu(String item) {
		MenuBuilder b = new MenuBuilder();
		((APyroTool) f.mv.getToolManager().getCurrentTool()).addContextMenuActions(b);
		// Looks at each top-level entry and, for a JMenu, at its items one level down; the first
		// item whose text matches is clicked and the search stops, and deeper submenus are not
		// searched.
		for (Component m : b.buildPopupMenu().getComponents())
			for (Component c : m instanceof JMenu ? ((JMenu) m).getMenuComponents() : new Component[] { m })
				if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText())) {
					((JMenuItem) c).doClick();
					return;
				}
		// When no item matches, the test fails with the item text as the message.
		throw new AssertionError(item);
	}

	private static void select(Object... objs) throws Exception {
		edt(() -> f.mod.getSelectionModel().setSelection(Arrays.asList(objs)));
	}

	@Test
	public void newMesh() throws Exception {
		edt(() -> {
			f.tool("New Mesh");
			f.click(0, 0, 0, 4, 3, 0);
		});
		// The two clicks are opposite corners of the mesh in plan; its height comes out at 2.75,
		// the same as the walls.
		assertEquals(1, f.mod.getGridManager().flatten().size());
		assertBox(f.mod.getGridManager().flatten().iterator().next(), 0, 0, 0, 4, 3, 2.75);
		edt(() -> f.mod.getTaskManager().undo());
		assertTrue(f.mod.getGridManager().flatten().isEmpty());
	}

	@Test(timeout = 60000)
	public void wallsAndRooms() throws Exception {
		edt(() -> {
			f.tool("New Wall");
			f.click(1, 1, 0, 4, 1, 0, 4, 3, 0);
			// Enter ends the polyline after three points, giving one wall from (1,1) through (4,1)
			// to (4,3).
			f.comp.dispatchEvent(new KeyEvent(f.comp, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED));
			f.tool("New Wall Hole");
			f.click(2, 0, 0, 2, 2, 0);
			menu("Finish");
			f.tool("New Room");
			f.click(5, 5, 0, 8, 7, 0);
		});
		ArrayList<Obstruction> obsts = all(Obstruction.class);
		// The two obstructions are the polyline wall and the room from (5,5) to (8,7); the hole is
		// counted separately by all(Hole.class).
		assertEquals(2, obsts.size());
		assertBox(obsts.get(0), 1, 1, 0, 4, 3, 2.75);
		assertBox(all(Hole.class).get(0), 1.8, 0, 0, 2, 2, 2.75);
		assertBox(obsts.get(1), 5, 5, 0, 8, 7, 2.75);
		assertEquals("walls are a floor high from the start", "2.75 m", s_firstWallHeight.toString());
	}

	@Test
	public void blocks() throws Exception {
		edt(() -> {
			f.tool("New Block");
			f.click(1.2, 1.2, 0);
			// Trace: the click at (1.2,1.2) snaps to the cell 1..1.5. The drag from x 1.2 to 2.2
			// at y 3.2 fills the cells that start at x 1, 1.5 and 2, which makes four obstructions
			// in all, the last one 2..2.5 by 3..3.5.
			f.drag(new Point3d(1.2, 3.2, 0), new Point3d(2.2, 3.2, 0));
			f.tool("New Block Hole");
			f.click(5.2, 5.2, 0);
		});
		ArrayList<Obstruction> obsts = all(Obstruction.class);
		assertEquals(4, obsts.size());
		assertBox(obsts.get(0), 1, 1, 0, 1.5, 1.5, 2.75);
		assertBox(obsts.get(3), 2, 3, 0, 2.5, 3.5, 2.75);
		assertBox(all(Hole.class).get(0), 5, 5, 0, 5.5, 5.5, 2.75);

		// in perspective, a click on the top of a block stacks the next one, a mesh cell wide, on it
		edt(() -> {
			// The mesh splits 10 m into 20 cells in x and y and 6 m into 12 cells in z, so each
			// cell is 0.5 m each way; the click at z 2.75 hits the top of the first block.
			f.mod.getTaskManager().exec(new AddTask(f.mod.getGridManager(), new Grid("MESH", new UnitPoint3D(0, 0, 0, SI.METER),
					new UnitPoint3D(10, 10, 6, SI.METER), 20, 20, 12)), "add");
			f.view(ViewMode.MV_3D, new AABox(0, 0, 0, 10, 10, 3));
			f.tool("New Block");
			f.click(1.25, 1.25, 2.75);
		});
		assertBox(all(Obstruction.class).get(4), 1, 1, 2.75, 1.5, 1.5, 5.5);
	}

	@Test
	public void slabs() throws Exception {
		edt(() -> {
			f.tool("New Slab Obstruction");
			// Repeating the first point (1,1) as the last click closes the outline; the slab comes
			// out 0.25 thick, just below z 0.
			f.click(1, 1, 0, 4, 1, 0, 4, 4, 0, 1, 1, 0);
			f.tool("New Slab Hole");
			f.click(2, 2, 0, 3, 2, 0, 3, 3, 0, 2, 2, 0);
		});
		assertBox(all(Obstruction.class).get(0), 1, 1, -0.25, 4, 4, 0);
		assertBox(all(Hole.class).get(0), 2, 2, -0.25, 3, 3, 0);
	}

	@Test
	public void vent() throws Exception {
		edt(() -> {
			f.tool("New Vent");
			f.click(1, 1, 0, 3, 2, 0);
		});
		assertBox(all(Vent.class).get(0), 1, 1, 0, 3, 2, 0);
	}

	@Test
	public void zonesCloudsInitRegions() throws Exception {
		edt(() -> {
			for (String tool : new String[] { "New Zone", "New Particle Cloud", "New Init Region" }) {
				f.tool(tool);
				f.click(1, 1, 0, 3, 2, 0);
			}
			f.tool("New Particle Location");
			f.click(5, 5, 0);
		});
		assertBox(all(Zone.class).get(0), 1, 1, 0, 3, 2, 2.75);
		assertBox(all(InitRegion.class).get(0), 1, 1, 0, 3, 2, 2.75);
		ArrayList<PartCloud> clouds = all(PartCloud.class);
		assertBox(clouds.get(0), 1, 1, 0, 3, 2, 2.75);
		// The particle location is a single point, which gives a zero-size box at z 1.375, half of
		// the 2.75 floor height.
		assertBox(clouds.get(1), 5, 5, 1.375, 5, 5, 1.375);
	}

	@Test
	public void hvacNodesAndDucts() throws Exception {
		edt(() -> {
			f.tool("New HVAC Node");
			f.click(2, 4, 0, 5, 4, 0);
			f.tool("New HVAC Duct");
			// Two clicks on the same node at (2,4) give only one end, so no duct exists until the
			// later click on the second node at (5,4).
			f.click(2, 4, 0, 2, 4, 0);
		});
		ArrayList<HvacNode> nodes = all(HvacNode.class);
		assertEquals(2, nodes.size());
		assertBox(nodes.get(1), 5, 4, 2.25, 5, 4, 2.25);
		assertTrue("a duct needs two nodes", all(HvacDuct.class).isEmpty());
		edt(() -> f.click(5, 4, 0));
		assertEquals(nodes, all(HvacDuct.class).get(0).getNodes());
		String fds = JobsFixture.fds(f.mod);
		// The exported FDS text must hold an &HVAC duct record that names both nodes in order;
		// [^/]* keeps the match inside one record, which ends at the slash.
		assertTrue(fds, fds.matches("(?s).*&HVAC [^/]*TYPE_ID='DUCT'[^/]*NODE_ID='" + nodes.get(0).getName()
				+ "','" + nodes.get(1).getName() + "'.*"));
	}

	@Test
	public void splitMeshes() throws Exception {
		edt(() -> {
			f.tool("New Mesh");
			f.click(0, 0, 0, 6, 6, 0);
			// With nothing selected, the split has no mesh to act on: Finish brings up a message
			// containing "Unable to split mesh", it is answered with OK, and the mesh stays whole.
			f.mod.getSelectionModel().clearSelection();
			f.tool("Split Meshes");
			f.click(3, 1, 0);
		});
		assertTrue(ViewFixture.answer("OK", () -> menu("Finish")).contains("Unable to split mesh"));
		assertEquals(1, f.mod.getGridManager().flatten().size());
		select(f.mod.getGridManager().flatten().toArray());
		edt(() -> {
			f.tool("Split Meshes");
			// With the mesh selected and the axis set to Y, the click at y 1 cuts the 0..6 mesh
			// into 0..1 and 1..6 along y.
			menu("Set axis to Y");
			f.click(3, 1, 0);
			menu("Finish");
		});
		ArrayList<Grid> grids = new ArrayList<>(f.mod.getGridManager().flatten());
		assertEquals(2, grids.size());
		assertBox(grids.get(0), 0, 0, 0, 6, 1, 2.75);
		assertBox(grids.get(1), 0, 1, 0, 6, 6, 2.75);
	}

	@Test
	public void paintAndPickSurfaces() throws Exception {
		// The box spans 1..2 × 1..2 × 0..1, so the click at (1.5,1.5,1) hits the centre of its top
		// face.
		Obstruction box = addBox(f.mod, "B", 1, 1, 0, 2, 2, 1);
		Surface red = new Surface("RED");
		edt(() -> {
			f.mod.getTaskManager().exec(new AddTask(f.mod.getSurfaceMgr(), red), "add");
			f.tool("Surface Painter");
			menu("RED");
			f.click(1.5, 1.5, 1);
		});
		// Only the one face that was clicked takes RED.
		assertEquals(1, Collections.frequency(Arrays.asList(box.getSurfaces()), red));
		edt(() -> {
			f.tool("Surface Picker");
			f.click(1.5, 1.5, 1);
		});
		// The picked surface becomes the SURFACE property of the New Block tool; choosing that
		// tool also comes before the check that no hover window is still showing.
		edt(() -> assertSame(red, ((APyroTool) f.tool("New Block")).getProps().get(DrawProps.SURFACE)));
		assertTrue("no hover window is left once another tool is chosen",
				Arrays.stream(java.awt.Window.getWindows()).noneMatch(w -> w instanceof HoverWindow && w.isShowing()));
		edt(() -> f.mod.getTaskManager().undo());
		assertEquals(0, Collections.frequency(Arrays.asList(box.getSurfaces()), red));
	}

	@Test
	public void selectAndDragHandle() throws Exception {
		Obstruction box = addBox(f.mod, "B", 1, 1, 0, 2, 2, 1);
		edt(() -> {
			f.tool("Select/Manipulate");
			f.click(1.5, 1.5, 1);
		});
		assertEquals(Arrays.asList(box), new ArrayList<>(f.mod.getSelectionModel().getSelection()));

		// a right click (AWT marks its release with META) selects and opens the object's context menu
		Point3d s = f.mv.getMainView().worldToScreen(new Point3d(1.2, 1.2, 1));
		edt(() -> {
			f.mod.getSelectionModel().clearSelection();
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
				f.comp.dispatchEvent(new MouseEvent(f.comp, id, 0, id == MouseEvent.MOUSE_PRESSED ? MouseEvent.BUTTON3_DOWN_MASK
						: MouseEvent.META_DOWN_MASK, (int) s.x, (int) s.y, 1, false, MouseEvent.BUTTON3));
		});
		assertEquals(Arrays.asList(box), new ArrayList<>(f.mod.getSelectionModel().getSelection()));
		MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
		// path[0] is the popup at the root of the open menu path, and the item count checks that
		// it was filled with entries.
		assertTrue("context menu shown", path.length > 0 && ((JPopupMenu) path[0]).getComponentCount() > 10);
		// Clearing the selected path closes the popup, so it does not take the drag that follows.
		edt(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
		// (2,1.5,0.5) is the centre of the box's +x face; dragging it one unit to the right moves
		// only that face, so the box grows to 1..3 in x.
		edt(() -> f.drag(new Point3d(2, 1.5, 0.5), new Point3d(3, 1.5, 0.5)));
		assertBox(box, 1, 1, 0, 3, 2, 1);
		edt(() -> f.mod.getTaskManager().undo());
		assertBox(box, 1, 1, 0, 2, 2, 1);
	}

	@Test
	public void dragVentNormalHandle() throws Exception {
		// a round vent standing in the plane y = 2, its normal along +y: the normal handle sits at (2, 2.5)
		Vent vent = new Vent("Round", f.mod.getDefaultSurface(), new Vent.VentGeom(AARectangle.construct(new Point3d(1, 2, 0),
				new Point3d(3, 2, 1)), new Vector3d(0, 1, 0), null, null, new UnitDouble(0.3, SI.METER)));
		edt(() -> f.mod.getTaskManager().exec(new AddTask(f.mod.getObstructions(), vent), "add"));
		select(vent);
		edt(() -> {
			f.tool("Select/Manipulate");
			// Dragging the handle from y 2.5 through the vent plane to y 1.5 turns the normal from
			// +y to -y.
			f.drag(new Point3d(2, 2.5, 0.5), new Point3d(2, 1.5, 0.5));
		});
		assertEquals(new Vector3d(0, -1, 0), vent.getNormal());
		assertEquals("the vent keeps its radius", new UnitDouble(0.3, SI.METER), vent.getRadius());
	}

	@Test
	public void moveCopyRotateMirror() throws Exception {
		Obstruction box = addBox(f.mod, "B", 1, 1, 0, 2, 2, 1);
		select(box);
		edt(() -> {
			f.tool("Move");
			// Moving from (1,1) to (3,1) shifts the box +2 in x.
			f.click(1, 1, 0, 3, 1, 0);
		});
		assertBox(box, 3, 1, 0, 4, 2, 1);
		edt(() -> f.mod.getTaskManager().undo());
		edt(() -> {
			f.tool("Move");
			// Holding Control during the move makes a copy: the original stays at 1..2 in y and
			// the copy lands 3 higher, at 4..5.
			f.comp.dispatchEvent(new KeyEvent(f.comp, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
			f.click(1, 1, 0, 1, 4, 0);
		});
		ArrayList<Obstruction> obsts = all(Obstruction.class);
		assertEquals(2, obsts.size());
		assertBox(obsts.get(1), 1, 4, 0, 2, 5, 1);
		select(box);
		edt(() -> {
			f.tool("Rotate");
			// Rotates about (1,1) from the direction of (2,1) to the direction of (1,2), a quarter
			// turn counter-clockwise, which takes corner (2,2) to (0,2), so x becomes 0..1.
			f.click(1, 1, 0, 2, 1, 0, 1, 2, 0);
		});
		assertBox(box, 0, 1, 0, 1, 2, 1);
		edt(() -> {
			f.tool("Mirror");
			// The mirror line through the two clicks is x = -1, which maps x 0 to -2 and x 1 to
			// -3.
			f.click(-1, 0, 0, -1, 1, 0);
		});
		assertBox(box, -3, 1, 0, -2, 2, 1);
	}

	@Test
	public void escapeCancelsDrawing() throws Exception {
		// Moving the focus away first makes the later isFocusOwner check depend on the click in
		// the view.
		edt(() -> java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent(f.comp));
		edt(() -> {
			f.tool("New Wall");
			f.click(1, 1, 0, 4, 1, 0);
		});
		// An empty job on the event thread lets the events queued by the wall clicks, the focus
		// change among them, run before the check.
		edt(() -> { });
		assertTrue("a click in the view gives it the keys", f.comp.isFocusOwner());
		edt(() -> {
			// Escape drops the wall being drawn, so the later click at (5,5) starts afresh instead
			// of finishing a wall, and no obstruction is made.
			f.comp.dispatchEvent(new KeyEvent(f.comp, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
			f.click(5, 5, 0);
		});
		assertTrue(all(Obstruction.class).isEmpty());
	}

	/** @return the texts of the labels of the window */
	private static String labels(java.awt.Container c) {
		// JLabel is tested before Container, so a label's own children are never visited; texts
		// are joined in depth-first order with no separator.
		StringBuilder b = new StringBuilder();
		for (Component child : c.getComponents())
			b.append(child instanceof javax.swing.JLabel ? ((javax.swing.JLabel) child).getText()
					: child instanceof java.awt.Container ? labels((java.awt.Container) child) : "");
		return b.toString();
	}

	/** Chooses the unit system in the View menu. */
	private static void units(String name) {
		// Walks from the menu bar to each menu's popup and then to its items, and clicks every
		// item named name inside any menu titled Units.
		for (javax.swing.MenuElement menu : f.app.getMainFrame().getJMenuBar().getSubElements())
			for (javax.swing.MenuElement popup : menu.getSubElements())
				for (javax.swing.MenuElement item : popup.getSubElements())
					if (item instanceof javax.swing.JMenu && "Units".equals(((javax.swing.JMenu) item).getText()))
						for (Component unit : ((javax.swing.JMenu) item).getMenuComponents())
							if (name.equals(((JMenuItem) unit).getText()))
								((JMenuItem) unit).doClick();
	}

	@Test
	public void measureInBothUnitSystems() throws Exception {
		// A one-element array lets the lambda store the tool so it can be used after the job.
		MeasureTool[] tool = { null };
		edt(() -> {
			tool[0] = (MeasureTool) f.tool("Measure");
			// The two points form a 3-4-5 right triangle, so the distance is 5 m.
			f.click(0, 0, 0, 3, 4, 0);
		});
		assertTrue(labels((java.awt.Container) (javax.swing.JWindow) tool[0].getPopupWindow()).contains("Distance:</b> 5 m"));
		try {
			edt(() -> {
				units("English");
				// Clearing the click history starts a new measurement instead of going on from the
				// last point.
				tool[0].getClickHistory().clear();
				f.click(0, 0, 0, 3, 0, 0);
			});
			// 3 m ÷ 0.3048 m per foot = 9.842519685 ft.
			assertTrue(labels((java.awt.Container) (javax.swing.JWindow) tool[0].getPopupWindow()).contains("Distance:</b> 9.842519685 ft"));
		} finally {
			// Restoring SI in finally keeps the later tests in metres even if the assertion fails.
			edt(() -> units("SI"));
		}
	}
}
