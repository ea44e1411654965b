package eltabex.gui;

import static eltabex.gui.JobsFixture.answer;
import static eltabex.gui.JobsFixture.edt;
import static eltabex.gui.JobsFixture.fds;
import static eltabex.gui.JobsFixture.find;
import static eltabex.gui.JobsFixture.get;
import static eltabex.gui.JobsFixture.ok;
import static eltabex.gui.JobsFixture.press;
import static eltabex.gui.JobsFixture.type;
import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFileChooser;

import org.jscience.physics.units.SI;
import org.junit.Before;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.TimeFunction;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.evac.Pers;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.actions.Actions;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.gui.actions.ActionsMesh;
import eltabex.gui.appearance.MaterialDlg;
import eltabex.gui.boundcond.MaterialManagerDlg;
import eltabex.gui.boundcond.SurfaceManagerDlg;
import eltabex.gui.boundcond.SurfacePanel;
import eltabex.gui.grid.GridManagerDlg;
import eltabex.gui.reaction.ReactionManagerDlg;
import eltabex.gui.zones.ZoneDlg;

import thunderheadeng.gui.ValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** Editing the model's records through their dialogs. */
public class ModelRecordsJobsTest
{
	private PyroMod d_mod;

	@Before
	public void setUp()
	{
		// Every test starts from a new application's model, so records added by one test never
		// reach another.
		d_mod = new EltaBex().getMediator();
	}

	/**
	 * Adds a mesh from (x0,0,0) to (x1,4,2) m with nx cells along X, 16 along Y and 8 along Z. For
	 * example, ("Room", 0, 10, 40) gives 0.25 m cells on every axis.
	 */
	private Grid addMesh(String name, double x0, double x1, int nx)
	{
		Grid g = new Grid(name, new UnitPoint3D(x0, 0, 0, SI.METER), new UnitPoint3D(x1, 4, 2, SI.METER), nx, 16, 8);
		// Added as a task, like the dialogs' edits, so the task manager can undo it.
		d_mod.getTaskManager().exec(new AddTask<>(d_mod.getGridManager(), g), "add");
		return g;
	}

	/** Values typed in the dialog reach SimParams and the HEAD/TIME/MISC records; reopening keeps them. */
	@Test
	public void simulationParameters() throws Exception
	{
		edt(() -> {
			SimulationPropertiesDlg dlg = new SimulationPropertiesDlg(null);
			// The spaces around the title are dropped on save; the assert below expects "Room 1".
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
		// Numbers are written with seven decimals and a three-digit exponent: 120 becomes
		// 1.2000000E002 and 0.7 becomes 7.0000000E-001.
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

	/** A new mesh is named in the New dialog, its bounds and cells edited and applied with OK. */
	@Test
	public void meshes() throws Exception
	{
		GridManagerDlg dlg = new GridManagerDlg(null);
		dlg.init(d_mod.getGridManager(), null);
		// The first action of the manager is New.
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
		// The X cell count is the one typed; the Y and Z counts are the ones the New dialog gave.
		assertTrue(text, text.contains("&MESH ID='Room', IJK=20,40,12, XB=0.0000000E000,5.0000000E000,"));

		// Undo reverts the whole OK as one task, so X goes back to the 40 cells the mesh had
		// before it.
		d_mod.getTaskManager().undo();
		assertEquals(40, grid.getXDivisions().length);
		edt(() -> {
			// bounds with min above max are refused
			type(ed.getGridPanel(), "d_minX", "20");
			assertFalse(ed.getGridPanel().validateData(false, false));
			// non-uniform cells: 7 along Z, whose warning the user accepts
			for (String[] f : new String[][] { { "d_minX", "0" }, { "d_maxX", "5" }, { "d_minY", "0" }, { "d_maxY", "4" }, { "d_minZ", "0" }, { "d_maxZ", "2" } })
				type(ed.getGridPanel(), f[0], f[1]);
			// Switches to the second cell creator, whose table takes rows of axis, cell count and
			// cell size.
			ed.getGridPanel().setSelection(1);
			javax.swing.table.TableModel runs = ((javax.swing.JTable) get(((Object[]) get(ed.getGridPanel(), "d_creators"))[1], "d_table")).getModel();
			// Each axis's runs must fill its bounds: 20 x 0.25 = 5 m, 40 x 0.1 = 4 m, and 6 x 0.3
			// + 1 x 0.2 = 2 m. That gives Z 7 cells of two sizes.
			Object[][] rows = { { "X", 20, 0.25 }, { "Y", 40, 0.1 }, { "Z", 6, 0.3 }, { "Z", 1, 0.2 } };
			for (int r = 0; r < rows.length; r++)
				for (int c = 0; c < 3; c++)
					runs.setValueAt(rows[r][c], r, c);
		});
		// OK raises the non-uniform cells warning, and its OK accepts it.
		answer(() -> ok(dlg), w -> press(w, "OK"));
		assertEquals(7, grid.getZDivisions().length);
	}

	/** Split a mesh at x=5 with the Split dialog, merge the two halves back, refine by 2. */
	@Test
	public void splitMergeRefineMesh() throws Exception
	{
		// The mesh has 40 cells over 0..10 m, i.e. 0.25 m cells, so a split at 5 m leaves 20 cells
		// in each half.
		d_mod.getSelectionModel().setSelection(addMesh("Room", 0, 10, 40));
		answer(() -> new ActionsMesh.SplitMeshAction().actionPerformed(null), w -> {
			type(w, "d_value", "5");
			ok(w);
		});
		// The two halves are held in one group, which also becomes the selection.
		GridList group = (GridList) d_mod.getGridManager().getMembers().iterator().next();
		assertEquals(2, group.flatten().size());
		assertEquals(20, group.flatten().get(0).getXDivisions().length);
		assertEquals(group, d_mod.getSelectionModel().getSelection().iterator().next());

		assertTrue(ActionsMesh.MergeMeshAction.isMergeOptionAvailable(d_mod.getSelectionModel()));
		new ActionsMesh.MergeMeshAction().actionPerformed(null);
		assertEquals(1, d_mod.getGridManager().flatten().size());
		// The merged mesh gets back the original 40,16,8 cells over 0..10 m.
		assertTrue(fds(d_mod), fds(d_mod).contains("&MESH ID='Room', IJK=40,16,8, XB=0.0000000E000,1.0000000E001,"));

		answer(() -> new ActionsMesh.RefineMeshAction().actionPerformed(null), w -> {
			type(w, "d_fldFine", "2");
			ok(w);
		});
		// Refining by 2 doubles the cells: 40 along X becomes 80.
		assertEquals(80, d_mod.getGridManager().flatten().get(0).getXDivisions().length);
	}

	/** Meshes with a gap between them are not merged (a message says so). */
	@Test
	public void mergeRefusesGap() throws Exception
	{
		// Mesh A ends at x=1 and B starts at x=2, leaving a 1 m gap. Disposing of the message
		// closes it without merging.
		d_mod.getSelectionModel().setSelection(addMesh("A", 0, 1, 4), addMesh("B", 2, 3, 4));
		answer(() -> new ActionsMesh.MergeMeshAction().actionPerformed(null), java.awt.Window::dispose);
		assertEquals(2, d_mod.getGridManager().flatten().size());
	}

	/** Merging meshes of different cell sizes asks which mesh's cells to keep on the other axes. */
	@Test
	public void mergeChoosesCells() throws Exception
	{
		// Fine has 0.1 m cells on every axis (4/40, 4/40, 2/20); Coarse has 0.2 m cells (2/10,
		// 4/20, 2/10).
		Grid fine = new Grid("Fine", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 4, 2, SI.METER), 40, 40, 20);
		Grid coarse = new Grid("Coarse", new UnitPoint3D(4, 0, 0, SI.METER), new UnitPoint3D(6, 4, 2, SI.METER), 10, 20, 10);
		d_mod.getTaskManager().exec(new AddTask<>(d_mod.getGridManager(), fine), "add");
		d_mod.getTaskManager().exec(new AddTask<>(d_mod.getGridManager(), coarse), "add");
		d_mod.getSelectionModel().setSelection(fine, coarse);
		answer(() -> new ActionsMesh.MergeMeshAction().actionPerformed(null), w -> {
			((javax.swing.JComboBox<?>) get(w, "d_cbMeshes")).setSelectedItem(coarse);
			ok(w);
		});
		assertEquals(1, d_mod.getGridManager().flatten().size());
		assertTrue(fds(d_mod), fds(d_mod).contains("&MESH ID='Fine-merged', IJK=50,20,10, XB=0.0000000E000,6.0000000E000,"));
	}

	/** A new surface made a burner with 500 kW/m2 writes a SURF with HRRPUA; predefined ones stay locked. */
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
		Surface fire = d_mod.getSurfaceMgr().get("Fire");
		assertTrue(fire.getSurfDesc() instanceof BurnerSurfDesc);
		String text = fds(d_mod, fire);
		assertTrue(text, text.contains("&SURF ID='Fire'"));
		// 500 kW/m2 is written as 5.0000000E002.
		assertTrue(text, text.contains("HRRPUA=5.0000000E002"));

		edt(() -> {
			dlg.getList().select(d_mod.getSurfaceMgr().get(PredefSurf.INERT));
			// The actions at indices 2 and 3 are off while a predefined surface is selected.
			assertFalse(acts[2].isEnabled() || acts[3].isEnabled());
		});
	}

	/** A new solid material with its density and one pyrolysis reaction (A, E) writes a MATL and shows the rate formula. */
	@Test
	public void materials() throws Exception
	{
		MaterialManagerDlg dlg = new MaterialManagerDlg(null);
		dlg.init(d_mod.getMaterialMgr(), null);
		Action[] acts = get(dlg, "d_actions");
		answer(() -> acts[0].actionPerformed(null), w -> {
			type(w, "d_name", "Foam");
			ok(w);
		});
		Object ed = dlg.getEditor();
		Object pyro = get(ed, "d_solidPyrolysisPanel");
		javax.swing.JComponent formula = get(pyro, "d_equation");
		// Without this layout, the formula's width would say nothing about the reaction being
		// added.
		edt(dlg::validate); // laid out, as the shown dialog is, before the reaction is added
		answer(() -> ((javax.swing.JButton) get(pyro, "d_addButton")).doClick(), w -> {
			Object rate = get(w, "d_ratePanel");
			((javax.swing.AbstractButton) get(rate, "d_aNeRB")).doClick();
			type(rate, "d_a", "1E10");
			type(rate, "d_e", "1.5E5");
			ok(w);
		});
		edt(() -> {
			dlg.validate();
			// After the reaction is added and the layout redone, the rate formula must have a
			// width.
			assertTrue(formula.getSize().toString(), formula.getWidth() > 0);
			type(get(ed, "d_thermPropsPanel"), "d_density", "40");
			ok(dlg);
		});
		Material foam = d_mod.getMaterialMgr().get("Foam");
		String text = fds(d_mod, foam);
		assertTrue(text, text.contains("&MATL ID='Foam'"));
		assertTrue(text, text.contains("DENSITY=4.0000000E001"));
		assertTrue(text, text.contains("N_REACTIONS=1"));
		assertTrue(text, text.contains("A=1.0000000E010"));
		// a second reaction left at the rate curve defaults writes its 80 degree pyrolysis range
		answer(() -> ((javax.swing.JButton) get(pyro, "d_addButton")).doClick(), w -> ok(w));
		edt(() -> ok(dlg));
		assertTrue(fds(d_mod, foam), fds(d_mod, foam).contains("PYROLYSIS_RANGE(2)=8.0000000E001"));

		// a liquid fuel's byproducts table shows rows to fill in
		answer(() -> acts[0].actionPerformed(null), w -> {
			type(w, "d_name", "Fuel");
			((javax.swing.JComboBox<?>) get(w, "d_surfType")).setSelectedIndex(1);
			ok(w);
		});
		edt(() -> {
			javax.swing.JTable byprod = get(get(get(dlg.getEditor(), "d_liquidPyrolysisPanel"), "d_byproductsPanel"), "d_table");
			dlg.pack();
			// After pack, the table's viewport must fit at least three rows.
			assertTrue(byprod.getParent().getHeight() + "", byprod.getParent().getHeight() >= 3 * byprod.getRowHeight());
		});
	}

	/**
	 * An image file imported in the appearance dialog becomes a database appearance, chosen in
	 * the open dialog with its 1 m size; Remove deletes it.
	 */
	@Test
	public void appearances() throws Exception
	{
		File png = File.createTempFile("jobsTex", ".png");
		png.deleteOnExit();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		// The appearance is named after the image file, without its extension.
		String name = png.getName().replace(".png", "");
		MaterialDB db = d_mod.getAppearances();
		MaterialDlg dlg = new MaterialDlg(null, "Appearances", db, null, true);
		// the shown dialog hears the model's events (MaterialDlg.doModal)
		d_mod.getEvents().addObserver(dlg);
		// Picks the temporary PNG in whatever file chooser the window holds and approves it.
		java.util.function.Consumer<java.awt.Window> choosePng = w -> {
			JFileChooser fc = find(w, JFileChooser.class, c -> true);
			fc.setSelectedFiles(new File[] { png });
			fc.approveSelection();
		};
		answer(() -> press(dlg, "Import..."), choosePng);
		eltabex.domain.appearance.Material app = db.get(name);
		// Import copies the image into the texture folder; the copy is left behind unless deleted
		// on exit.
		File copy = new File(db.getTexDir(), png.getName());
		copy.deleteOnExit();
		assertTrue(db.isPermanent(app));
		assertTrue(copy.exists());
		assertTrue(new File(db.getTexDir(), name + ".xml").exists());
		assertSame(app, dlg.getSelectedEntry());
		assertEquals(1, app.getWidth().getValue(SI.METER), 1e-9);
		// a texture chosen with the image button reaches the preview before Apply
		answer(() -> find(dlg, thunderheadeng.gui.ImageBtn.class, b -> true).doClick(), choosePng);
		// The preview must show the very image the image button holds, before Apply.
		assertSame(find(dlg, thunderheadeng.gui.ImageBtn.class, b -> true).getImage(), ((eltabex.domain.appearance.Material) get(get(dlg, "d_editor"),
			"d_previewObj")).getAttributes().getTexture(thunderheadeng.scene3d.geom.MatChannel.DIFFUSE).image);
		edt(() -> press(dlg, "Apply"));

		answer(() -> press(dlg, "Remove..."), w -> press(w, "Yes"));
		d_mod.getEvents().removeObserver(dlg);
		assertNull(db.get(name));
		assertFalse(new File(db.getTexDir(), name + ".xml").exists());

		// an appearance whose image file was deleted still opens in the dialog
		app.save(db.getTexDir(), name + ".xml");
		new File(db.getTexDir(), name + ".xml").deleteOnExit();
		copy.delete();
		db.scan();
		edt(() -> new MaterialDlg(null, "Appearances", db, db.get(name), true).dispose());
		assertTrue(fds(d_mod, new Surface("Wall", java.awt.Color.WHITE, db.get(name))).contains("&SURF ID='Wall'"));
		// and a model whose obstruction uses it is exported, without the texture
		File fds = Files.createTempFile("wall", ".fds").toFile();
		// A minimal model: one surface and one obstruction that uses it.
		Files.writeString(fds.toPath(), "&SURF ID='Wall' /\n&OBST XB=0,1,0,1,0,1, SURF_ID='Wall' /\n");
		edt(() -> d_mod.readFDS6File(fds.getPath(), true));
		d_mod.getSurfaceMgr().get("Wall").setAppearance(db.get(name));
		// Renders over the same file that was just read.
		FDS.newRenderer(d_mod).renderFile(fds, new FDSRenderProps());
		assertTrue(Files.readString(fds.toPath()).contains("SURF_ID='Wall'"));
	}

	/** The first new reaction becomes active and its soot yield is written; yields over 1 are refused. */
	@Test
	public void reactions() throws Exception
	{
		ReactionManagerDlg dlg = new ReactionManagerDlg(null);
		dlg.init(d_mod.getReactions(), null);
		Action[] acts = get(dlg, "d_actions");
		// Two reactions are made; only the first becomes the active one.
		for (String name : new String[] { "Propane", "Wood" })
			answer(() -> acts[0].actionPerformed(null), w -> {
				type(w, "d_name", name);
				ok(w);
			});
		Reaction propane = d_mod.getReactions().get("Propane");
		assertSame(propane, d_mod.getReactions().getActiveReaction());
		Object byprod = get(dlg.getEditor(), "d_byproductsPanel");
		edt(() -> {
			dlg.getList().select(propane);
			type(byprod, "d_soot", "0.02");
			ok(dlg);
		});
		String text = fds(d_mod);
		assertTrue(text, text.contains("&REAC ID='Propane'"));
		assertTrue(text, text.contains("SOOT_YIELD=2.0000000E-002"));
		// Only the active reaction is written, so Wood does not appear.
		assertFalse(text, text.contains("Wood"));
		edt(() -> {
			// With the 0.02 soot yield, a CO yield of 0.99 brings the total to 1.01, over 1.
			type(byprod, "d_co", "0.99");
			assertFalse(dlg.getEditor().getEditorPanel().validateData(false, false));
		});
	}

	/** Edit Species: a new species with an initial mass fraction is written as a SPEC record, a lumped one set by volume too; a lognormal PART without SIGMA_D imports. */
	@Test
	public void species() throws Exception
	{
		// The first handler answers the species manager. Its New opens the name dialog, answered
		// by the second handler, before the mass fraction is typed into the new species.
		answer(() -> Actions.editSpecies(null), w -> {
			press(w, "New...");
			type(((ManagerDlg<?, ?>) w).getEditor(), "d_massFrac", "0.2");
			ok(w);
		}, w -> {
			type(w, "d_name", "Tracer");
			ok(w);
		});
		String text = fds(d_mod);
		assertTrue(text, text.contains("&SPEC ID='Tracer', MASS_FRACTION_0=2.0000000E-001"));
		ExSpec mix = new ExSpec("Mix", ExSpec.TYPE_LUMPED_MASS);
		// Mix is made wholly of Tracer, so its volume fraction below is 1.
		mix.setComposition(ExSpec.TYPE_LUMPED_MASS, Collections.singletonMap(d_mod.getExSpecList().get("Tracer"), 1.0));
		mix.setMassFrac0(0.1);
		d_mod.getTaskManager().exec(new AddTask<>(d_mod.getExSpecList(), mix), "add");
		answer(() -> Actions.editSpecies(mix), w -> {
			((AbstractButton) get(get(((ManagerDlg<?, ?>) w).getEditor(), "d_lumpedPanel"), "d_rbVolume")).doClick();
			ok(w);
		});
		text = fds(d_mod);
		assertTrue(text, text.contains("&SPEC ID='Mix', MASS_FRACTION_0=1.0000000E-001, SPEC_ID='Tracer', VOLUME_FRACTION=1.0000000E000/"));
		File f = File.createTempFile("jobs", ".fds");
		f.deleteOnExit();
		// A lognormal PART with no SIGMA_D; it must import and be written back as it was.
		Files.write(f.toPath(), "&PART ID='Mist', SPEC_ID='WATER VAPOR', DISTRIBUTION='LOGNORMAL'/\n".getBytes());
		d_mod.readFDS6File(f.getPath(), true);
		text = fds(d_mod, d_mod.getPartList().get("Mist"));
		assertTrue(text, text.contains("&PART ID='Mist', SPEC_ID='WATER VAPOR', DISTRIBUTION='LOGNORMAL'"));
	}

	/** Two new zones, the second made 5 m wide with a 100 mm2 leak to the first, give ZONE records with LEAK_AREA. */
	@Test
	public void zones() throws Exception
	{
		ZoneDlg dlg = new ZoneDlg(null, d_mod);
		dlg.init(d_mod.getZoneMgr(), null);
		Action newAct = get(dlg, "d_new");
		for (String name : new String[] { "Room", "Hall" })
			answer(() -> newAct.actionPerformed(null), w -> {
				type(w, "d_name", name);
				ok(w);
			});
		Object ed = dlg.getEditor();
		javax.swing.table.TableModel leaks = get(ed, "d_leakTblMdl");
		// The order of the leak table's rows is not fixed, so Room's row is looked up by name.
		int room = leaks.getValueAt(0, 0).equals("Room") ? 0 : 1;
		edt(() -> {
			type(get(ed, "d_boxPnl"), "d_maxX", "5");
			// 100 mm2 is written in m2: 100 x 1e-6 = 1.0E-4.
			leaks.setValueAt(100.0, room, 1);
			ok(dlg);
		});
		String text = fds(d_mod);
		assertTrue(text, text.contains("&ZONE ID='Hall', XB=0.0000000E000,5.0000000E000,"));
		assertTrue(text, text.contains("&ZONE ID='Room', XB=0.0000000E000,1.0000000E001,0.0000000E000,1.0000000E001,"
			+ "0.0000000E000,1.0000000E001, LEAK_AREA(1)=1.0000000E-004/"));
		// a leak area of 0 removes the leak
		edt(() -> {
			leaks.setValueAt(0.0, room, 1);
			ok(dlg);
		});
		assertFalse(fds(d_mod).contains("LEAK_AREA"));
	}

	/** Edit HVAC: a new fan with the quadratic model writes an HVAC FAN record with its flow and pressure. */
	@Test
	public void hvacFan() throws Exception
	{
		answer(() -> Actions.editHvac(null), w -> {
			press(w, "New Fan...");
			Object fan = get(((ManagerDlg<?, ?>) w).getEditor(), "d_fanEditor");
			((javax.swing.AbstractButton) get(fan, "d_quadBtn")).doClick();
			type(fan, "d_maxFlowFld", "2");
			type(fan, "d_maxPressureFld", "500");
			((TimeFunctionEditor) get(fan, "d_tauFan")).loadFunction(new TimeFunction.TSquared(new UnitDouble(5, SI.SECOND)));
			ok(w);
		}, w -> {
			type(w, "d_name", "Fan1");
			ok(w);
		});
		String text = fds(d_mod, d_mod.getHvacList().get("Fan1"));
		assertTrue(text, text.contains("&HVAC ID='Fan1', TYPE_ID='FAN'"));
		assertTrue(text, text.contains("MAX_FLOW=2.0000000E000, MAX_PRESSURE=5.0000000E002"));
		// A t-squared ramp of 5 s is written as a negative TAU_FAN.
		assertTrue(text, text.contains("TAU_FAN=-5.0000000E000"));

		// an imported coolant aircoil opens with its efficiency
		File fds = File.createTempFile("hvac", ".fds");
		java.nio.file.Files.writeString(fds.toPath(), "&HVAC ID='AC1', TYPE_ID='AIRCOIL', COOLANT_SPECIFIC_HEAT=4.2, "
			+ "COOLANT_MASS_FLOW=1.5, COOLANT_TEMPERATURE=10, EFFICIENCY=0.8 /\n");
		edt(() -> d_mod.readFDS6File(fds.getPath(), true));
		answer(() -> Actions.editHvac((IHvacObject) d_mod.getHvacList().get("AC1")), w -> {
			Object coil = get(((ManagerDlg<?, ?>) w).getEditor(), "d_aircoilEditor");
			assertEquals(0.8, ((ValueField<UnitDouble>) get(coil, "d_efficiencyFld")).getValue().getValueNoUnit(), 1e-9);
			ok(w);
		});
	}

	/** Evacuation records are written only while FDS+Evac is on; the switch is undone like any edit. */
	@Test
	public void evacSwitch()
	{
		d_mod.getTaskManager().exec(new AddTask<>(d_mod.getPersList(), new Pers("Adult")), "add");
		assertFalse(fds(d_mod).contains("&PERS"));
		d_mod.setEvacEnabled(true);
		assertTrue(fds(d_mod), fds(d_mod).contains("&PERS ID='Adult'"));
		// Undo reverts the switch, which was the last task.
		d_mod.getTaskManager().undo();
		assertFalse(d_mod.getFdsEvacEnabled());
		assertFalse(fds(d_mod).contains("&PERS"));
	}
}
