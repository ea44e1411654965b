package eltabex.gui;

import static eltabex.gui.JobsFixture.answer;
import static eltabex.gui.JobsFixture.edt;
import static eltabex.gui.JobsFixture.fds;
import static eltabex.gui.JobsFixture.get;
import static org.junit.Assert.*;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JTextField;

import org.jscience.physics.units.SI;
import org.junit.Before;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.actions.ActionsMesh;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.gui.boundcond.SurfaceManagerDlg;
import eltabex.gui.boundcond.SurfacePanel;
import eltabex.gui.grid.GridManagerDlg;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitPoint3D;

/** Jobs M1-M11 of JOBS.md: editing the model's records through their dialogs. */
public class ModelRecordsJobsTest
{
	private PyroMod d_mod;

	@Before
	public void setUp()
	{
		d_mod = new EltaBex().getMediator();
	}

	private static void type(Object owner, String field, String text)
	{
		((JTextField) get(owner, field)).setText(text);
	}

	private static void ok(java.awt.Window dlg)
	{
		((guiDialog) dlg).getButton(1).doClick();
	}

	private Grid addMesh(String name, double x0, double x1, int nx)
	{
		Grid g = new Grid(name, new UnitPoint3D(x0, 0, 0, SI.METER), new UnitPoint3D(x1, 4, 2, SI.METER), nx, 16, 8);
		d_mod.getTaskManager().exec(new AddTask<>(d_mod.getGridManager(), g), "add");
		return g;
	}

	/** M1: values typed in the dialog reach SimParams and the HEAD/TIME/MISC records; reopening keeps them. */
	@Test
	public void simulationParameters() throws Exception
	{
		edt(() -> {
			SimulationPropertiesDlg dlg = new SimulationPropertiesDlg(null);
			type(dlg, "d_tfSimTitle", " Room 1 ");
			Object time = get(dlg, "d_timePanel"), sim = get(dlg, "d_simPanel");
			type(time, "d_dfEndTime", "120");
			((javax.swing.AbstractButton) get(sim, "d_cbCFLStability")).setSelected(true);
			type(sim, "d_dfCFLMin", "0.7");
			type(sim, "d_dfCFLMax", "0.9");
			assertTrue(dlg.validateData(false, false));
			dlg.saveData();
		});
		assertEquals("Room 1", d_mod.getSimParams().getJobTitle());
		assertEquals(120, d_mod.getSimParams().getTime().getStopTime().getValue(SI.SECOND), 1e-9);
		String text = fds(d_mod);
		assertTrue(text, text.contains("TITLE='Room 1'"));
		assertTrue(text, text.contains("T_END=1.2000000E002"));
		assertTrue(text, text.contains("CFL_MIN=7.0000000E-001, CFL_MAX=9.0000000E-001"));

		edt(() -> {
			// a second dialog loads what the first saved: saving it unchanged changes nothing
			SimulationPropertiesDlg dlg = new SimulationPropertiesDlg(null);
			dlg.saveData();
			assertEquals(text, fds(d_mod));
			// CFL min above max is refused
			type(get(dlg, "d_simPanel"), "d_dfCFLMin", "2");
			assertFalse(dlg.validateData(false, false));
		});
	}

	/** M2: a new mesh is named in the New dialog, its bounds and cells edited and applied with OK. */
	@Test
	public void meshes() throws Exception
	{
		GridManagerDlg dlg = new GridManagerDlg(null);
		dlg.init(d_mod.getGridManager(), null);
		Action newAct = ((Action[]) get(dlg, "d_actions"))[0];
		answer(() -> newAct.actionPerformed(new ActionEvent(dlg, 0, "")), w -> {
			type(w, "d_name", "Room");
			ok(w);
		});
		Grid grid = d_mod.getGridManager().flatten().get(0);
		assertEquals("Room", grid.getName());
		assertSame(grid, dlg.getList().getItem(dlg.getList().getSelectedIx()));

		GridManagerDlg.GridEditor ed = (GridManagerDlg.GridEditor) dlg.getEditor();
		edt(() -> {
			type(ed.getGridPanel(), "d_maxX", "5");
			type(((Object[]) get(ed.getGridPanel(), "d_creators"))[0], "d_fldX", "20");
			ok(dlg);
		});
		String text = fds(d_mod);
		assertEquals(5, grid.getMaxPoint().x(grid.getMaxPoint().getUnit()), 1e-9);
		assertEquals(20, grid.getXDivisions().length);
		assertTrue(text, text.contains("&MESH ID='Room', IJK=20,40,12, XB=0.0000000E000,5.0000000E000,"));

		d_mod.getTaskManager().undo();
		assertEquals(40, grid.getXDivisions().length);
		edt(() -> {
			// bounds with min above max are refused
			type(ed.getGridPanel(), "d_minX", "20");
			assertFalse(ed.getGridPanel().validateData(false, false));
		});
	}

	/** M3: split a mesh at x=5 with the Split dialog, merge the two halves back, refine by 2. */
	@Test
	public void splitMergeRefineMesh() throws Exception
	{
		d_mod.getSelectionModel().setSelection(addMesh("Room", 0, 10, 40));
		answer(() -> new ActionsMesh.SplitMeshAction().actionPerformed(null), w -> {
			type(w, "d_value", "5");
			ok(w);
		});
		GridList group = (GridList) d_mod.getGridManager().getMembers().iterator().next();
		assertEquals(2, group.flatten().size());
		assertEquals(20, group.flatten().get(0).getXDivisions().length);
		assertEquals(group, d_mod.getSelectionModel().getSelection().iterator().next());

		assertTrue(ActionsMesh.MergeMeshAction.isMergeOptionAvailable(d_mod.getSelectionModel()));
		new ActionsMesh.MergeMeshAction().actionPerformed(null);
		assertEquals(1, d_mod.getGridManager().flatten().size());
		assertTrue(fds(d_mod), fds(d_mod).contains("&MESH ID='Room', IJK=40,16,8, XB=0.0000000E000,1.0000000E001,"));

		answer(() -> new ActionsMesh.RefineMeshAction().actionPerformed(null), w -> {
			type(w, "d_fldFine", "2");
			ok(w);
		});
		assertEquals(80, d_mod.getGridManager().flatten().get(0).getXDivisions().length);
	}

	/** M3 rules: meshes with a gap between them are not merged (a message says so). */
	@Test
	public void mergeRefusesGap() throws Exception
	{
		d_mod.getSelectionModel().setSelection(addMesh("A", 0, 1, 4), addMesh("B", 2, 3, 4));
		answer(() -> new ActionsMesh.MergeMeshAction().actionPerformed(null), java.awt.Window::dispose);
		assertEquals(2, d_mod.getGridManager().flatten().size());
	}

	/** M4: a new surface made a burner with 500 kW/m2 writes a SURF with HRRPUA; predefined ones stay locked. */
	@Test
	public void surfaces() throws Exception
	{
		SurfaceManagerDlg dlg = new SurfaceManagerDlg(null);
		dlg.init(d_mod.getSurfaceMgr(), null);
		Action[] acts = get(dlg, "d_actions");
		answer(() -> acts[0].actionPerformed(null), w -> {
			type(w, "d_name", "Fire");
			ok(w);
		});
		SurfacePanel ed = (SurfacePanel) dlg.getEditor();
		edt(() -> {
			((javax.swing.JComboBox<?>) get(ed, "d_profileListBox")).setSelectedItem(SurfacePanel.BURNER);
			type(get(get(ed, "d_burnerPanel"), "d_hrPanel"), "d_hrrpua", "500");
			ok(dlg);
		});
		Surface fire = (Surface) d_mod.getSurfaceMgr().get("Fire");
		assertTrue(fire.getSurfDesc() instanceof BurnerSurfDesc);
		String text = fds(d_mod, fire);
		assertTrue(text, text.contains("&SURF ID='Fire'"));
		assertTrue(text, text.contains("HRRPUA=5.0000000E002"));

		dlg.getList().select(d_mod.getSurfaceMgr().get(PredefSurf.INERT));
		assertFalse(acts[2].isEnabled() || acts[3].isEnabled());
	}
}
