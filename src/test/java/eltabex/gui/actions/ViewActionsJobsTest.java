/*
 * Drives the view actions on the event thread against one shared ViewFixture and checks what they
 * leave in the model: how many views there are, which view is active, each view's camera, clip
 * planes and section box, and what a click picks. Each test starts from a reset model shown in 2D
 * over a 10 by 10 by 3 box, so views made by one test do not carry into the next. Undo steps
 * through the model's task manager, so the tests also check that actions record undoable tasks.
 */
package eltabex.gui.actions;

import static eltabex.mv.ViewFixture.addBox;
import static eltabex.mv.ViewFixture.edt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.plane.AAPlane;
import eltabex.domain.view.ClipPlane;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewMode;
import eltabex.mv.ViewFixture;

import thunderheadeng.geometry.AABox;

/**
 * Named views and viewpoints and section boxes through the view actions.
 */
public class ViewActionsJobsTest {
	/**
	 * One fixture serves every test; it is built once before the tests and disposed once after
	 * them.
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
		// The reset and the new view run on the event thread through edt.
		edt(() -> {
			f.mod.resetModel(true);
			f.view(ViewMode.MV_2D, new AABox(0, 0, 0, 10, 10, 3));
		});
	}

	private static List<View> views() {
		// A fresh list, so later actions do not change a count or index already taken from it.
		return new ArrayList<>(f.mod.getViews().flatten(View.class));
	}

	private static Point3d eye() {
		return f.mv.getMainView().getCamera().getPosition();
	}

	@Test
	public void namedViewsAndViewpoints() throws Exception {
		int before = views().size();
		// The added view becomes the active view, which the following lines read back.
		edt(() -> new ViewActions.AddViewAction(false).actionPerformed(null));
		View view = f.mod.getViews().getActiveView();
		assertEquals(before + 1, views().size());
		assertNotNull("the new view keeps the camera", view.get(View.PROP_CAMERA));

		Point3d saved = eye();
		edt(() -> {
			f.mv.getMainView().getCamera().translateEye(3, 0, 0, true);
			// Showing the viewpoint puts the camera back to the one the active view stored,
			// undoing the 3-unit move along x.
			new ViewActions.ShowViewpoint(false).actionPerformed(null);
		});
		assertTrue(saved.epsilonEquals(eye(), 1e-9));

		edt(() -> {
			f.mv.getMainView().getCamera().translateEye(3, 0, 0, true);
			// Saving stores the moved camera in the active view, so moved differs from saved.
			new ViewActions.SaveViewpoint(false).actionPerformed(null);
		});
		Point3d moved = eye();
		assertNotEquals(saved, moved);

		edt(() -> {
			f.mod.getSelectionModel().setSelection(Arrays.asList(view));
			new ViewActions.DuplicateView().actionPerformed(null);
		});
		assertEquals(before + 2, views().size());
		// The duplicate is the last of the flattened views.
		View copy = views().get(views().size() - 1);
		assertNotSame(view, copy);

		View first = views().get(0);
		// Activating first and then the copy makes the last shown viewpoint the copy's, which must
		// be the moved one it got from the original.
		edt(() -> {
			f.mod.getSelectionModel().setSelection(Arrays.asList(first));
			Actions.SET_ACTIVE_VIEW_ACTION.actionPerformed(null);
			f.mod.getSelectionModel().setSelection(Arrays.asList(copy));
			Actions.SET_ACTIVE_VIEW_ACTION.actionPerformed(null);
			new ViewActions.ShowViewpoint(false).actionPerformed(null);
		});
		assertSame(copy, f.mod.getViews().getActiveView());
		assertTrue("the copy has the saved viewpoint", moved.epsilonEquals(eye(), 1e-9));

		// The two undos go on separate event-thread calls; afterwards one more view than at the
		// start remains.
		edt(() -> f.mod.getTaskManager().undo());
		edt(() -> f.mod.getTaskManager().undo());
		assertEquals(before + 1, views().size());
	}

	/** A duplicated view gets clip planes of its own: removing one from the copy leaves the original's. */
	@Test
	public void duplicateViewClipPlanes() throws Exception {
		edt(() -> new ViewActions.AddViewAction(false).actionPerformed(null));
		View view = f.mod.getViews().getActiveView();
		edt(() -> {
			view.addClipPlane(new ClipPlane(new AAPlane(AAPlane.Axis.X, 5, true)));
			f.mod.getSelectionModel().setSelection(Arrays.asList(view));
			new ViewActions.DuplicateView().actionPerformed(null);
		});
		// The copy sits just after the original in the flattened list.
		View copy = views().get(views().indexOf(view) + 1);
		assertNotSame(view, copy);
		assertEquals(1, copy.getClipPlanes().size());
		edt(() -> copy.removeClipPlane(copy.getClipPlanes().iterator().next()));
		assertEquals(1, view.getClipPlanes().size());
		assertTrue(copy.getClipPlanes().isEmpty());
	}

	@Test
	public void sectionBoxesClipPicking() throws Exception {
		// The two boxes are far apart: a spans 1 to 2 and b spans 6 to 7 in x and y, so a box
		// around a excludes b's centre at 6.5, 6.5, 0.5.
		Obstruction a = addBox(f.mod, "B", 1, 1, 0, 2, 2, 1), b = addBox(f.mod, "B", 6, 6, 0, 7, 7, 1);
		edt(() -> {
			f.mod.getSelectionModel().setSelection(Arrays.asList(a));
			new ViewActions.CreationSection().actionPerformed(null);
		});
		SectionBox box = f.mod.getViews().getActiveView().get(View.PROP_SECTION_BOX);
		assertNotNull(box);
		AABox bounds = box.getGeom().getBoundingBox(new AABox());
		assertTrue(bounds.contains(new Point3d(1.5, 1.5, 0.5), 0) && !bounds.contains(new Point3d(6.5, 6.5, 0.5), 0));
		edt(() -> {
			f.mod.getSelectionModel().clearSelection();
			f.tool("Select/Manipulate");
			// With b outside the section box, the click at b's centre selects nothing.
			f.click(6.5, 6.5, 1);
		});
		assertTrue("b lies outside the section box", f.mod.getSelectionModel().isEmpty());

		edt(() -> {
			// Resetting the section box makes b pickable again.
			new ViewActions.ResetSectionBox(false).actionPerformed(null);
			f.click(6.5, 6.5, 1);
		});
		assertEquals(Arrays.asList(b), new ArrayList<>(f.mod.getSelectionModel().getSelection()));
		edt(() -> f.mod.getTaskManager().undo());
		// Undo takes back the reset, so the same box object again has the bounds it had when made;
		// the check compares their text.
		assertEquals(bounds.toString(), box.getGeom().getBoundingBox(new AABox()).toString());
	}
}
