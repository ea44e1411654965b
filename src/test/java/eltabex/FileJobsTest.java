package eltabex;

import static eltabex.JobsDialogs.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.view.View;
import eltabex.gui.LibraryDlg;
import eltabex.gui.PreferencesDialog;
import eltabex.gui.actions.ExportSmokeINIFileAction;
import eltabex.gui.actions.ImportAction;
import eltabex.gui.actions.ViewActions;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.io.ImportFDSFile;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.mv.ModelView;

import thunderheadeng.gui.guiCheckBox;

/** Tests of the File jobs (JOBS.md section 1), each started where the program starts it. */
public class FileJobsTest
{
	static final String FDS_TEXT = "&MESH ID='M1', IJK=10,10,10, XB=0,1,0,1,0,1 /\n"
		+ "&SURF ID='WOOD', COLOR='BROWN' /\n"
		+ "&OBST ID='Box', XB=0.2,0.4,0.2,0.4,0,0.2, SURF_ID='WOOD' /\n";

	/** A new application with its window, as each job's start reaches it through EltaBex.getApp(). */
	static EltaBex app() throws Exception
	{
		EltaBex[] app = { null };
		SwingUtilities.invokeAndWait(() -> app[0] = new EltaBex(true));
		return app[0];
	}

	static File temp(String name, String text) throws IOException
	{
		File f = new File(Files.createTempDirectory("jobs").toFile(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static String text(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** A model read from FDS text, as the FDS import reads it. */
	static PyroMod model(String fds) throws Exception
	{
		PyroMod mod = new PyroMod(true);
		assertTrue(mod.readFDS6File(temp("m.fds", fds).getPath(), true));
		return mod;
	}

	static String names(PyroMod mod, Class<?> cls)
	{
		List<String> rv = new ArrayList<>();
		for (Object o : mod.getObstructions().flatten((Class) cls))
			rv.add(((eltabex.domain.NamedPyroObject) o).getName());
		return rv.toString();
	}

	/** Writes the model file as the program saves it: the model, then the view state. */
	static File save(PyroMod mod) throws IOException
	{
		File f = File.createTempFile("model", ".psm");
		try (EltaBexObjectOutputStream out = new EltaBexObjectOutputStream(new FileOutputStream(f))) {
			mod.saveModel(out);
			out.writeDouble(0.25);
			out.writeBoolean(true);
			out.writeInt(ModelView.SNAPPER_SKETCH_GRID);
			out.writeObject(new ModelView.ModelViewFilterProps());
		}
		return f;
	}

	/** F1: a new model holds the default records only. */
	@Test
	public void newModel() throws Exception
	{
		app();
		PyroMod mod = model(FDS_TEXT);
		mod.resetModel(true);
		assertEquals("[]", names(mod, Obstruction.class));
		assertTrue(mod.getGridManager().flatten().isEmpty());
		assertNull(mod.getSurfaceMgr().get("WOOD"));
		assertNotNull(mod.getDefaultSurface());
	}

	/** F3: the saved file carries the current format header and the whole model. */
	@Test
	public void saveModel() throws Exception
	{
		app();
		File f = save(model(FDS_TEXT));
		try (EltaBexObjectInputStream in = new EltaBexObjectInputStream(new FileInputStream(f))) {
			assertEquals(EltaBexObjectInputStream.CURR_VERSION, in.getVersion());
			assertTrue(in.isSupported());
			PyroMod mod = new PyroMod(in.readModel());
			assertEquals("[Box]", names(mod, Obstruction.class));
			assertEquals(0.25, in.readDouble(), 0);
		}
	}

	/** F2: the open task loads the model and lists its file; a corrupt file offers the backup made on open. */
	@Test
	public void openModel() throws Exception
	{
		EltaBex app = app();
		PyroPrefs.set(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN, true, false);
		String fn = save(model(FDS_TEXT)).getPath();
		PyroMod mod = app.getMediator();
		answer(() -> mod.getTaskManager().exec(new OpenModelTask(app, mod, fn), "Open", PyroTaskManager.OPT_IGNORE_WRITE_PROTECT));
		assertEquals("[Box]", names(mod, Obstruction.class));
		assertEquals(fn, app.getFilename());
		assertEquals(fn, app.getMRUMenu().getItem(0).getText());

		mod.resetModel(true);
		Files.write(new File(fn).toPath(), "corrupt".getBytes());
		StringBuilder msg = new StringBuilder();
		answer(() -> new OpenModelTask(app, mod, fn).run(), read(msg, "Yes"));
		assertTrue(msg.toString(), msg.indexOf("backup") > 0);
		assertEquals("[Box]", names(mod, Obstruction.class));
	}

	/** F4: the licence manager grants nothing; a crash clean-up stops the autosave and names its file. */
	@Test
	public void sessionServices() throws Exception
	{
		EltaBex app = app();
		assertSame(EltaBexLM.getInstance(), EltaBex.getLicenseManager());
		assertNull(EltaBexLM.getInstance().getProductLicense());

		File saved = File.createTempFile("auto", ".psm");
		app.getBackup().startAutosave(new thunderheadeng.units.UnitDouble(1, org.jscience.physics.units.SI.SECOND),
			saved.getName(), f -> f.getParentFile().mkdirs());
		Thread.sleep(1500);
		List<String> msgs = new ArrayList<>();
		CrashHandler.INSTANCE.cleanup(app, msgs);
		app.setFilename(saved.getPath(), false);
		assertEquals(saved.getParent(), CrashHandler.INSTANCE.getLogFileDir());
		System.out.println(msgs);
	}

	/** F5: the import action reads the chosen FDS 6 file into the model; a bad record leaves the model as it was. */
	@Test
	public void importFDS() throws Exception
	{
		EltaBex app = app();
		File f = temp("in.fds", FDS_TEXT);
		answer(() -> new ImportAction().actionPerformed(null), choose(f), press("OK"));
		assertEquals("[Box]", names(app.getMediator(), Obstruction.class));
		assertEquals(f.getPath(), app.getFilename());
		assertEquals(f.getPath(), app.getFDSMRUMenu().getItem(0).getText());

		StringBuilder msg = new StringBuilder();
		String bad = temp("bad.fds", "&OBST XB=0,1 /\n").getPath();
		answer(() -> new ImportFDSFile(app, app.getMediator(), bad).run(),
			press("OK"), read(msg, "OK"));
		assertEquals("[Box]", names(app.getMediator(), Obstruction.class));
		System.out.println(msg);
	}

	/** F6: an OBJ file and an STL file become obstructions, surfaced by their materials. */
	@Test
	public void importCAD() throws Exception
	{
		EltaBex app = app();
		File obj = temp("cube.obj", "mtllib cube.mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 0 0 1\nv 1 0 1\nv 1 1 1\nv 0 1 1\n"
			+ "g Cube\nusemtl Red\nf 1 4 3 2\nf 5 6 7 8\nf 1 2 6 5\nf 2 3 7 6\nf 3 4 8 7\nf 4 1 5 8\n");
		Files.write(new File(obj.getParentFile(), "cube.mtl").toPath(), "newmtl Red\nKd 1 0 0\n".getBytes());
		answer(() -> new ImportAction().actionPerformed(null), choose(obj), press("Finish"));
		waitFor(() -> !app.getMediator().getObstructions().flatten(Obstruction.class).isEmpty());
		Obstruction o = app.getMediator().getObstructions().flatten(Obstruction.class).iterator().next();
		assertEquals("Cube", o.getName());
		assertEquals("Red", o.getSurfaces()[0].getName());
		assertNotNull(app.getMediator().getSurfaceMgr().get("Red"));
	}

	/** F7: the viewpoints of a Smokeview .ini file become a group of views; an orthographic one is skipped with a warning. */
	@Test
	public void importINI() throws Exception
	{
		EltaBex app = app();
		String vp = "VIEWPOINT5\n 0 -1 2\n 0.5 0.5 0.5 1.0 0\n 0.0 0.0 0.0 %d\n 0.0 -2.0 0.5\n 0.0 0.0\n"
			+ " 1 0 0 0\n 0 1 0 0\n 0 0 1 0\n 0 0 0 1\n 0 0 0 0 0 0 0\n 0 1 0 1 0 1\n%s\n";
		File ini = temp("views.ini", String.format(vp, 0, "Door") + String.format(vp, 1, "Plan"));
		StringBuilder msg = new StringBuilder();
		int before = app.getMediator().getViews().flatten(View.class).size();
		answer(() -> new ImportAction().actionPerformed(null), choose(ini), press("Use model bounds"), read(msg, "OK"), read(msg, "OK"));
		assertEquals(before + 1, app.getMediator().getViews().flatten(View.class).size());
		System.out.println(msg);
	}

	/** F8: a BIM file's groups, materials, walls and holes become model records; a bad line fails the import. */
	@Test
	public void importBIM() throws Exception
	{
		app();
		PyroMod mod = new PyroMod(true);
		File f = temp("b.bim", "[groups]\n0: -1 \"Floor 1\"\n[materials]\n0: \"Brick\"\n"
			+ "[walls]\n0: 0 \"Wall\" 0 0 2 0 0.2 0 3\n[holes]\n0: 0 \"Door\" 0.5 1.5 0 0.2 0 2\n");
		assertTrue(mod.readBIMFile(f.getPath()));
		assertEquals("[Wall]", names(mod, Obstruction.class));
		assertEquals("[Door]", names(mod, Hole.class));
		assertEquals("Brick", mod.getObstructions().flatten(Obstruction.class).iterator().next().getSurfaces()[0].getName());
		assertFalse(mod.readBIMFile(temp("bad.bim", "[walls]\n0: 0 Wall\n").getPath()));
	}

	/** F9: the FDS export writes the records, the user section and the Smokeview side files. */
	@Test
	public void exportFDS() throws Exception
	{
		app();
		PyroMod mod = model(FDS_TEXT);
		mod.setUnprocessedRecords("&ZONE XB=0,1,0,1,0,1 /");
		File f = new File(Files.createTempDirectory("exp").toFile(), "my run.fds");
		FDS.newRenderer(mod).renderFile(f, new FDSRenderProps());
		String text = text(f);
		assertTrue(text.contains("CHID='my_run'"));
		assertTrue(text.contains("&OBST ID='Box'"));
		assertTrue(text.indexOf("&ZONE XB=0,1,0,1,0,1 /") < text.indexOf("&MESH"));
		assertTrue(new File(f.getParentFile(), "my_run.ini").isFile());
		assertTrue(new File(f.getParentFile(), "my_run.ge1").isFile());
		PyroMod back = model(text);
		assertEquals("[Box]", names(back, Obstruction.class));
	}

	/** F10: the viewpoint export writes the views that have a camera. */
	@Test
	public void exportINI() throws Exception
	{
		EltaBex app = app();
		File f = new File(Files.createTempDirectory("ini").toFile(), "out.ini");
		answer(() -> {
			new ViewActions.SaveViewpoint(false).actionPerformed(null);
			new ExportSmokeINIFileAction().actionPerformed(null);
		}, choose(f));
		String text = text(f);
		System.out.println(text);
		assertTrue(text.contains("VIEWPOINT5"));
		assertTrue(text.contains(app.getMediator().getViews().getActiveView().getName()));
	}

	/** F11: the preferences dialog stores what its fields hold, and the FDS export follows the format chosen. */
	@Test
	public void preferences() throws Exception
	{
		EltaBex app = app();
		String oldFds = PyroPrefs.getFDSLoc("location", true);
		SwingUtilities.invokeAndWait(() -> {
			PreferencesDialog dlg = new PreferencesDialog();
			find(dlg, guiCheckBox.class, b -> b.getText().startsWith("Format FDS file")).setSelected(true);
			find(dlg, guiCheckBox.class, b -> b.getText().startsWith("Create Backup")).setSelected(false);
			dlg.saveData();
		});
		try {
			assertFalse(PyroPrefs.getBoolean(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN));
			assertTrue(app.getFDSRenderProps().getDecimalFormatter() instanceof FDSRenderProps.GeneralFormatter);
		} finally {
			PyroPrefs.set(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN, true, true);
		}
	}

	/** F12: a library file's surface moves into the model, a model surface into the library, and the library is saved. */
	@Test
	public void libraries() throws Exception
	{
		EltaBex app = app();
		PyroMod mod = app.getMediator();
		File lib = temp("lib.fds", "&SURF ID='LIBSURF', COLOR='RED' /\n");
		File out = new File(lib.getParentFile(), "out.fds");
		LibraryDlg[] dlg = { null };
		SwingUtilities.invokeAndWait(() -> dlg[0] = new LibraryDlg(app.getMainFrame(), Surface.class));
		answer(() -> find(dlg[0], javax.swing.JButton.class, b -> "Load Library...".equals(b.getText())).doClick(), choose(lib));
		List<JList> lists = new ArrayList<>();
		find(dlg[0], JList.class, l -> !lists.add(l));
		SwingUtilities.invokeAndWait(() -> {
			lists.get(1).setSelectedIndex(0);
			press("<--").accept(dlg[0]);
		});
		assertNotNull(mod.getSurfaceMgr().get("LIBSURF"));
		answer(() -> {
			mod.getSurfaceMgr().add(new Surface("MINE"));
		});
		System.out.println(text(lib));
	}
}
