/*
 * Exercises the 3D view's cameras, navigation tools, display filters, floors, snapping and
 * snapshots through one ViewFixture window shared by the whole class. Before each test the model
 * is reset, a 0.5 m sketch grid is switched on and the 2D view is fitted to the box
 * (0,0,0)-(10,10,3), so every test starts from the same camera. Tests act through actions, the
 * View menu, tool bar buttons and mouse events sent at the screen points of world points. They
 * then check the camera, the selection or the model objects that were created. All model and Swing
 * changes go through edt, so they run on the event thread and their queued follow-up events finish
 * before the assertions.
 */
package eltabex.mv;

import static eltabex.mv.ViewFixture.answer;
import static eltabex.mv.ViewFixture.addBox;
import static eltabex.mv.ViewFixture.edt;
import static eltabex.mv.ViewFixture.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.domain.Floor;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.view.ViewMode;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.ValueField;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.units.UnitDouble;

/**
 * The 3D view's camera, navigation, display filters, floors and snapping,
 * driven through its actions and tools.
 */
public class ViewJobsTest {
	/**
	 * Built once in setUpClass and disposed in tearDownClass. Any state not reset in setUp carries
	 * over from one test to the next.
	 */
	private static ViewFixture f;

	@BeforeClass
	public static void setUpClass() throws Exception {
		f = new ViewFixture();
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
		f.dispose();
	}

	@Before
	public void setUp() throws Exception {
		// Runs as one step on the event thread, so the reset, grid settings and camera fit all
		// finish before the test begins.
		edt(() -> {
			f.mod.resetModel(true);
			f.mv.setSketchGridSpacing(0.5);
			f.mv.getSketchGridAction().setSelected(true);
			f.view(ViewMode.MV_2D, new AABox(0, 0, 0, 10, 10, 3));
		});
	}

	/**
	 * The main view's current camera; the tests expect an OrthoCamera in 2D mode and another kind
	 * in 3D mode.
	 */
	private static Camera cam() {
		return f.mv.getMainView().getCamera();
	}

	/** @return the share of the view's width or height (the larger) that the object covers; -1 if it is not wholly in view */
	private static double fill(Object obj) {
		AABox b = ((IPyroGeomSrc) obj).getGeom().getBoundingBox(new AABox());
		// Sentinels far outside any screen, so the first projected corner sets all four bounds.
		double x0 = 1e9, y0 = 1e9, x1 = -1e9, y1 = -1e9;
		// Bits 0, 1 and 2 of i choose min or max in x, y and z. For example, i = 5 (binary 101)
		// takes max x, min y and max z.
		for (int i = 0; i < 8; i++) {
			Point3d s = f.mv.getMainView().worldToScreen(new Point3d((i & 1) == 0 ? b.getMin().x : b.getMax().x,
					(i & 2) == 0 ? b.getMin().y : b.getMax().y, (i & 4) == 0 ? b.getMin().z : b.getMax().z));
			x0 = Math.min(x0, s.x);
			x1 = Math.max(x1, s.x);
			y0 = Math.min(y0, s.y);
			y1 = Math.max(y1, s.y);
		}
		int w = f.comp.getWidth(), h = f.comp.getHeight();
		// A one-pixel margin allows for rounding at the view's edges.
		if (x0 < -1 || y0 < -1 || x1 > w + 1 || y1 > h + 1)
			return -1;
		// For example, a box covering 300 of 600 pixels across and 100 of 400 down gives max(0.5,
		// 0.25) = 0.5.
		return Math.max((x1 - x0) / w, (y1 - y0) / h);
	}

	/** @return the button of the tool bar whose action has the name */
	private static AbstractButton button(Container bar, String name) {
		// Only the bar's direct children are searched, and a button matches by its action's NAME,
		// not its label.
		for (Component c : bar.getComponents())
			if (c instanceof AbstractButton && ((AbstractButton) c).getAction() != null
					&& name.equals(((AbstractButton) c).getAction().getValue(javax.swing.Action.NAME)))
				return (AbstractButton) c;
		throw new AssertionError(name);
	}

	@Test
	public void cameraModesPresetsAndResets() throws Exception {
		// The large box is 20 m wide, twice the width of the box the view was fitted to, so Reset
		// to All must refit the camera to show it.
		Obstruction big = addBox(f.mod, "B", 0, 0, 0, 20, 10, 3), small = addBox(f.mod, "B", 1, 1, 0, 2, 2, 1);
		view("3D View");
		edt(() -> ((javax.swing.Action) f.mv.getResetToAllAction()).actionPerformed(null));
		assertFalse(cam() instanceof OrthoCamera);
		assertTrue(fill(big) > 0.4);
		edt(() -> {
			f.mod.getSelectionModel().setSelection(Arrays.asList(small));
			((javax.swing.Action) f.mv.getResetToSelectedAction()).actionPerformed(null);
		});
		assertTrue(fill(small) > 0.5);
		view("2D View");
		edt(() -> {
			// FRONT_2D is expected to look along +y, which the normalized view vector checks
			// below.
			f.mv.getViewMode2d().setCamera(f.mv, ModelView.PredefCam.FRONT_2D);
			((javax.swing.Action) f.mv.getFillViewAction()).actionPerformed(null);
		});
		assertTrue(cam() instanceof OrthoCamera);
		Vector3d dir = cam().getViewVector();
		dir.normalize();
		assertEquals(1, dir.y, 1e-9);
		assertTrue(fill(big) > 0.4);
	}

	@Test
	public void navigation() throws Exception {
		Point3d a = new Point3d(5, 5, 0), b = new Point3d(7, 6, 0);
		// Taken before the drag. Dragging world point a onto b should move a to b's old screen
		// point, within 2 pixels.
		Point3d bScreen = f.mv.getMainView().worldToScreen(b);
		edt(() -> {
			f.tool("Drag");
			f.drag(a, b);
		});
		assertEquals(bScreen.x, f.mv.getMainView().worldToScreen(a).x, 2);
		assertEquals(bScreen.y, f.mv.getMainView().worldToScreen(a).y, 2);

		// A drag toward +y with the Zoom tool is expected to make the ortho scale smaller.
		double scale = ((OrthoCamera) cam()).getOrthoScale();
		edt(() -> {
			f.tool("Zoom");
			f.drag(a, new Point3d(5, 8, 0));
		});
		assertTrue(((OrthoCamera) cam()).getOrthoScale() < scale);

		Obstruction small = addBox(f.mod, "B", 1, 1, 0, 2, 2, 1);
		edt(() -> {
			f.tool("Zoom Box");
			// The zoom box frames the 1 m box with a 0.2 m margin, so the box should then cover
			// more than 60% of the view.
			f.drag(new Point3d(0.8, 0.8, 0), new Point3d(2.2, 2.2, 0));
		});
		assertTrue(fill(small) > 0.6);

		// Orbiting needs the 3D mode; the drag below must turn the view vector while the reference
		// point stays put.
		edt(() -> f.view(ViewMode.MV_3D, new AABox(0, 0, 0, 10, 10, 3)));
		Vector3d view = cam().getViewVector();
		Point3d ref = cam().getReference();
		edt(() -> {
			f.tool("3D Orbit Navigation");
			f.drag(new Point3d(5, 5, 0), new Point3d(7, 5, 0));
		});
		assertNotEquals(view, cam().getViewVector());
		assertTrue(ref.epsilonEquals(cam().getReference(), 1e-9));

		view = cam().getViewVector();
		Point3d pos = cam().getPosition();
		edt(() -> {
			// The control-drag is sent directly at 20 pixels right of the view's middle. The
			// option is switched off again in the same step, so later tests do not inherit it.
			f.mv.getUseSVNavAction().setSelected(true);
			f.mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, new Point3d(5, 5, 0));
			f.comp.dispatchEvent(new MouseEvent(f.comp, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK,
					f.comp.getWidth() / 2 + 20, f.comp.getHeight() / 2, 1, false));
			f.mv.getUseSVNavAction().setSelected(false);
		});
		assertTrue("Smokeview-like navigation pans on CTRL", view.epsilonEquals(cam().getViewVector(), 1e-9));
		assertNotEquals(pos, cam().getPosition());
	}

	@Test
	public void displayFiltersAndRenderOptions() throws Exception {
		Obstruction box = addBox(f.mod, "B", 2, 2, 0, 6, 6, 1);
		AbstractButton showObsts = button(f.mv.getFilterToolbar(), "Show Obstructions");
		// An empty visible rectangle would mean the filter row is clipped out of the window.
		assertFalse("the display filters' tool bar row is in view", showObsts.getVisibleRect().isEmpty());
		edt(() -> {
			// The first click hides obstructions, so clicking the top of the box at (4, 4, 1) must
			// select nothing; the second click below shows them again.
			showObsts.doClick();
			f.tool("Select/Manipulate");
			f.click(4, 4, 1);
		});
		assertTrue("hidden obstructions cannot be picked", f.mod.getSelectionModel().isEmpty());
		assertFalse(f.mv.getFilterProps().showObstructions);
		edt(() -> {
			showObsts.doClick();
			f.click(4, 4, 1);
		});
		assertEquals(Arrays.asList(box), new ArrayList<>(f.mod.getSelectionModel().getSelection()));

		edt(() -> {
			f.mod.getSelectionModel().clearSelection();
			// In wireframe only edges can be picked, so a click in the middle of the top face
			// selects nothing.
			f.mv.getDrawWireframeAction().setSelected(true);
			f.click(4, 4, 1);
		});
		assertTrue("a wireframe is picked by its edges only", f.mod.getSelectionModel().isEmpty());
		view("Wireframe");
		edt(() -> f.click(4, 4, 1));
		assertEquals("unchecking Wireframe draws solid again", Arrays.asList(box), new ArrayList<>(f.mod.getSelectionModel().getSelection()));

		edt(() -> button(f.mv.getFilterToolbar(), "Preview FDS Blocks").doClick());
		// An empty step, so the work queued by the preview toggle runs before the rasterizer is
		// checked.
		edt(() -> { });
		assertNotNull(f.mv.getDrawProps().getRasterizer());
		edt(() -> button(f.mv.getFilterToolbar(), "Preview FDS Blocks").doClick());
	}

	@Test
	public void floors() throws Exception {
		answer("OK", dlg -> {
			// load is private and is called by reflection. The index passed is the current floor
			// count, so the new floor is appended.
			java.lang.reflect.Method load = dlg.getClass().getDeclaredMethod("load", Floor.class, int.class);
			load.setAccessible(true);
			load.invoke(dlg, new Floor("Floor 2", new UnitDouble(3, SI.METER), new UnitDouble(0.2, SI.METER), new UnitDouble(2.5, SI.METER), null,
					java.awt.Color.RED), f.mod.getFloorManager().flatten().size());
			javax.swing.JTable t = (javax.swing.JTable) field(dlg, "d_table");
			// Column 4 of the floor's row is edited to green; the model row is converted in case
			// the table shows its rows sorted.
			t.editCellAt(t.convertRowIndexToView(1), 4);
			((thunderheadeng.gui.colorscheme.ColorButton) t.getEditorComponent()).setColor(java.awt.Color.GREEN);
			t.getCellEditor().stopCellEditing();
		}, () -> ((javax.swing.Action) f.mv.getManageFloorsAction()).actionPerformed(null));
		Floor second = null;
		for (Floor fl : f.mod.getFloorManager().flatten())
			if (fl.getName().equals("Floor 2"))
				second = fl;
		assertNotNull(second);
		assertEquals(java.awt.Color.GREEN, second.getClipColor());
		Floor floor2 = second;
		// With Floor 2 chosen in the floor tool bar, New Room clicked from (1, 1) to (4, 3) should
		// place walls on that floor. They should rise from its elevation of 3 m to 3 + 2.5 = 5.5
		// m.
		edt(() -> {
			for (Component c : f.mv.getFloorToolbar().getComponents())
				if (c instanceof JComboBox)
					((JComboBox<?>) c).setSelectedItem(floor2);
			f.tool("New Room");
			f.click(1, 1, 0, 4, 3, 0);
		});
		AABox wall = f.mod.getObstructions().flatten(Obstruction.class).iterator().next().getGeom().getBoundingBox(new AABox());
		assertEquals(3, wall.getMin().z, 1e-9);
		assertEquals(5.5, wall.getMax().z, 1e-9);
	}

	/** Chooses the item of the main window's View menu. */
	private static void view(String item) throws Exception {
		eltabex.gui.DialogDriver.menu(f.app.getMainFrame(), "View", item);
	}

	@Test
	public void snapping() throws Exception {
		// Chosen twice to show that choosing an already checked item does not uncheck it.
		view("Disable Grid Snapping");
		view("Disable Grid Snapping");
		assertEquals("a checked item stays checked", true, f.mv.getNoGridAction().getValue(javax.swing.Action.SELECTED_KEY));
		assertFalse(f.mv.getEditSnapSizeAction().isEnabled());
		edt(() -> {
			f.tool("New Mesh");
			// Without snapping, the mesh corner should lie within 0.02 m of the clicked point
			// (1.95, 4.05).
			f.click(1.95, 4.05, 0, 4.9, 7.95, 0);
		});
		AABox free = f.mod.getGridManager().flatten().iterator().next().getBounds();
		assertEquals(1.95, free.getMin().x, 0.02);
		assertEquals(4.05, free.getMin().y, 0.02);
		// Undoing removes the first mesh, so the next flatten finds the mesh drawn with snapping.
		edt(() -> f.mod.getTaskManager().undo());
		view("Snap to Sketch Grid");
		assertTrue(f.mv.getEditSnapSizeAction().isEnabled());
		// With a 2 m snap spacing, the clicks at (1.95, 4.05) and (6.05, 7.95) snap to (2, 4) and
		// (6, 8).
		answer("OK", dlg -> ((ValueField<UnitDouble>) field(dlg, "d_snapSpacing")).setValue(new UnitDouble(2, SI.METER)),
				() -> ((javax.swing.Action) f.mv.getEditSnapSizeAction()).actionPerformed(null));
		edt(() -> {
			f.tool("New Mesh");
			f.click(1.95, 4.05, 0, 6.05, 7.95, 0);
		});
		assertEquals("AABox[(2.0, 4.0, 0.0) - (6.0, 8.0, 2.75)]", f.mod.getGridManager().flatten().iterator().next().getBounds().toString());
	}

	@Test
	public void snapshot() throws Exception {
		// The dialog writes the image to this file; it is read back and deleted to check the 320
		// by 200 size chosen in the dialog.
		java.io.File png = java.io.File.createTempFile("snapshot", ".png");
		answer("OK", dlg -> {
			((javax.swing.JRadioButton) field(dlg, "d_snapshotButton")).setSelected(true);
			((thunderheadeng.gui.guiIntField) field(dlg, "d_widthField")).setValue(320);
			((thunderheadeng.gui.guiIntField) field(dlg, "d_heightField")).setValue(200);
		}, () -> new eltabex.gui.SnapshotDialog(f.app.getMainFrame(), f.app, f.mv, png).doModal());
		java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(png);
		png.delete();
		assertEquals(320, img.getWidth());
		assertEquals(200, img.getHeight());
	}
}
