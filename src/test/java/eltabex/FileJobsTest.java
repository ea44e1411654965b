package eltabex;

import static eltabex.JobsDialogs.*;
import static org.junit.Assert.*;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.domain.NamedPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.view.View;
import eltabex.gui.DialogDriver;
import eltabex.gui.JobsFixture;
import eltabex.gui.LibraryDlg;
import eltabex.gui.PreferencesDialog;
import eltabex.gui.actions.ExportSmokeINIFileAction;
import eltabex.gui.actions.ImportAction;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.io.ImportFDSFile;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.mv.ModelView;
import eltabex.recordview.RecordView;

import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.units.UnitDouble;

/** The File jobs, each started where the program starts it. */
public class FileJobsTest
{
	/**
	 * One mesh, the WOOD surface, and Box faced with WOOD.
	 */
	static final String FDS_TEXT = "&MESH ID='M1', IJK=10,10,10, XB=0,1,0,1,0,1 /\n"
		+ "&SURF ID='WOOD', COLOR='BROWN' /\n"
		+ "&OBST ID='Box', XB=0.2,0.4,0.2,0.4,0,0.2, SURF_ID='WOOD' /\n";

	private static EltaBex s_app;
	private static PyroMod s_mod;

	@BeforeClass
	public static void startApp() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> s_app = new EltaBex(true));
		s_mod = s_app.getMediator();
	}

	static File temp(String name, String text) throws IOException
	{
		// A new directory each time, so the fixed names don't collide and side files (such as
		// cube.mtl) can be written next to the file.
		File f = new File(Files.createTempDirectory("jobs").toFile(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static String text(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Reads FDS text into mod as the FDS import does, on the event thread (the window observes the model). */
	static PyroMod read(PyroMod mod, String fds) throws Exception
	{
		String fn = temp("m.fds", fds).getPath();
		// Carries the result out of the lambda.
		boolean[] ok = { false };
		SwingUtilities.invokeAndWait(() -> {
			try {
				ok[0] = mod.readFDS6File(fn, true);
			} catch (Exception e) {
				// A Runnable cannot throw checked exceptions, so failures come back wrapped.
				throw new IllegalStateException(e);
			}
		});
		assertTrue(ok[0]);
		return mod;
	}

	static Obstruction obst(PyroMod mod)
	{
		// Throws NoSuchElementException on a model without obstructions.
		return mod.getObstructions().flatten(Obstruction.class).iterator().next();
	}

	static String names(PyroMod mod, Class<? extends NamedPyroObject> cls)
	{
		List<String> rv = new ArrayList<>();
		for (NamedPyroObject o : mod.getObstructions().flatten(cls))
			rv.add(o.getName());
		return rv.toString();
	}

	/** Writes the model file as the program saves it: the model, then the view state. */
	static File save(PyroMod mod) throws IOException
	{
		// The order must match what the open task reads: the model first, then the view state
		// (scale, flag, snapper, filter props).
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

	/**
	 * File > New, not saving the changes, leaves the default records only and an unchanged model, also
	 * once the record view has shown it and its additional records lose the focus.
	 */
	@Test
	public void newModel() throws Exception
	{
		PyroMod mod = read(s_mod, FDS_TEXT);
		// Additional records make the model changed, so New asks to save.
		SwingUtilities.invokeAndWait(() -> mod.setUnprocessedRecords("&TAIL /"));
		RecordView rv = find(s_app.getMainFrame(), RecordView.class, v -> true);
		JTextPane unproc = find(rv, JTextPane.class, JTextPane::isEditable);
		String said = DialogDriver.menu(s_app.getMainFrame(), "File", "New", "No");
		assertTrue(said, said.contains("Save the changes?"));
		SwingUtilities.invokeAndWait(() -> {
			// Painting makes the record view show the model. The forced focus loss must not write
			// the old text into the new, empty model.
			rv.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics());
			for (FocusListener l : unproc.getFocusListeners())
				l.focusLost(new FocusEvent(unproc, FocusEvent.FOCUS_LOST));
		});
		assertEquals("[]", names(mod, Obstruction.class));
		assertTrue(mod.getGridManager().flatten().isEmpty());
		assertNull(mod.getSurfaceMgr().get("WOOD"));
		assertNotNull(mod.getDefaultSurface());
		assertFalse(s_app.getMainFrame().getTitle(), s_app.getMainFrame().getTitle().endsWith("*"));

		// typed additional records that still have the focus reach the model before New asks
		SwingUtilities.invokeAndWait(() -> unproc.setText("&TAIL /"));
		said = DialogDriver.menu(s_app.getMainFrame(), "File", "New", "Cancel");
		assertTrue(said, said.contains("Save the changes?"));
		assertEquals("&TAIL /", mod.getUnprocessedRecords());
	}

	/** Reads a model file as the open task does (not the view state after the model). */
	static PyroMod load(File f) throws Exception
	{
		try (EltaBexObjectInputStream in = new EltaBexObjectInputStream(new FileInputStream(f))) {
			assertEquals(EltaBexObjectInputStream.CURR_VERSION, in.getVersion());
			assertTrue(in.isSupported());
			return new PyroMod(in.readModel());
		}
	}

	/** The saved file carries the current format header and the whole model. */
	@Test
	public void saveModel() throws Exception
	{
		PyroMod mod = load(save(read(new PyroMod(true), FDS_TEXT)));
		assertSame(mod.getSurfaceMgr().get("WOOD"), obst(mod).getSurfaces()[0]);
	}

	/** The open task loads the model and lists its file; a corrupt file offers the backup made on open. */
	@Test
	public void openModel() throws Exception
	{
		// Open then makes a backup, which the corrupted file below relies on.
		PyroPrefs.set(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN, true, false);
		String fn = save(read(new PyroMod(true), FDS_TEXT)).getPath();
		answer(() -> s_mod.getTaskManager().exec(new OpenModelTask(s_app, s_mod, fn), "Open", PyroTaskManager.OPT_IGNORE_WRITE_PROTECT));
		assertEquals("[Box]", names(s_mod, Obstruction.class));
		assertEquals(fn, s_app.getFilename());
		assertEquals(fn, s_app.getMRUMenu().getItem(0).getText());
		StringBuilder asked = new StringBuilder();
		SwingUtilities.invokeAndWait(() -> s_mod.setUnprocessedRecords("&TAIL /"));
		// Reopening from the recent-files menu with unsaved changes asks first; Cancel keeps the
		// model.
		answer(() -> s_app.getMRUMenu().getItem(0).doClick(), note(asked, "Cancel"));
		assertTrue(asked.toString(), asked.toString().contains("Save the changes?"));
		assertEquals("&TAIL /", s_mod.getUnprocessedRecords());

		SwingUtilities.invokeAndWait(() -> s_mod.resetModel(true));
		// An unreadable file makes the open offer the backup; "Yes" loads it, and Box comes back.
		Files.write(new File(fn).toPath(), "corrupt".getBytes());
		StringBuilder msg = new StringBuilder();
		answer(() -> new OpenModelTask(s_app, s_mod, fn).run(), note(msg, "Yes"));
		assertTrue(msg.toString(), msg.toString().contains("open the backup file"));
		assertEquals("[Box]", names(s_mod, Obstruction.class));
	}

	/** No licence is granted; the autosave set in the preferences runs; a crash clean-up stops it and names its file. */
	@Test
	public void sessionServices() throws Exception
	{
		assertSame(EltaBexLM.getInstance(), EltaBex.getLicenseManager());
		assertNull(EltaBexLM.getInstance().getProductLicense());

		PyroPrefs.set(PyroPrefs.PREF_USEAUTOSAVE, true, false);
		// A one-second interval, so the 2.5 s wait below spans at least two autosaves.
		PyroPrefs.set(PyroPrefs.PREF_AUTOSAVE_INTERVAL, new UnitDouble(1, SI.SECOND), false);
		List<String> msgs = new ArrayList<>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				s_mod.changedEvt(PyroMod.EVT_PREFS_CHANGED);
				// Flips a model flag so that there is a change to autosave and a value to check in
				// the saved file.
				s_mod.setEvacEnabled(!s_mod.getFdsEvacEnabled());
			});
			Thread.sleep(2500);
			CrashHandler.INSTANCE.cleanup(s_app, msgs);
		} finally {
			// Restores the interval even if the test fails, since the preferences are shared.
			PyroPrefs.set(PyroPrefs.PREF_AUTOSAVE_INTERVAL, new UnitDouble(10, NonSI.MINUTE), true);
		}
		assertEquals(1, msgs.size());
		// The path runs from the first separator in the message.
		File auto = new File(msgs.get(0).substring(msgs.get(0).indexOf(File.separatorChar)));
		assertEquals(s_mod.getFdsEvacEnabled(), load(auto).getFdsEvacEnabled());
		Thread.sleep(300);
		assertTrue(auto.delete());
		// Waits longer than the interval; a still-running autosave would have rewritten the file.
		Thread.sleep(1500);
		assertFalse(auto.exists());
	}

	/**
	 * The import action reads the FDS 6 file chosen in place of a model of many objects, each
	 * warning shown with its line; a bad record changes nothing; later edits work.
	 */
	@Test
	public void importFDS() throws Exception
	{
		StringBuilder many = new StringBuilder();
		// Twenty unnamed obstructions that the import must replace.
		for (int i = 0; i < 20; i++)
			many.append("&OBST XB=" + i + "," + (i + 1) + ",0,1,0,1 /\n");
		read(s_mod, many.toString());
		File f = temp("in.fds", FDS_TEXT + "&OBST ID='B2', XB=0,1,0,1,0,1, SURF_ID='STEEL' /\n&INIT XB=0,1,0,1,0,1, TEMPERATURE=100 /\n"
			+ "&HVAC ID='Fan', TYPE_ID='FAN', VOLUME_FLOW=1, CTRL_ID='C' /\n");
		StringBuilder msg = new StringBuilder();
		// Choose the file, confirm, then gather the warnings.
		answer(() -> new ImportAction().actionPerformed(null), choose(f), press("OK"), note(msg, "OK"));
		assertTrue(msg.toString(), msg.toString().contains("CTRL_ID dropped from fan Fan."));
		assertEquals("[Box, B2]", names(s_mod, Obstruction.class));
		assertEquals("[Init Region]", names(s_mod, InitRegion.class));
		assertTrue(msg.toString(), msg.toString().contains("4\nCould not find SURF STEEL."));
		assertEquals(f.getPath(), s_app.getFilename());
		assertEquals(f.getPath(), s_app.getFDSMRUMenu().getItem(0).getText());

		String bad = temp("bad.fds", "&OBST XB=0,1 /\n").getPath();
		msg.setLength(0);
		answer(() -> new ImportFDSFile(s_app, s_mod, bad).run(), press("OK"), note(msg, "OK"));
		assertTrue(msg.toString(), msg.toString().contains("line 1"));
		// Neither the model nor the file name changed.
		assertEquals("[Box, B2]", names(s_mod, Obstruction.class));
		assertEquals(f.getPath(), s_app.getFilename());

		SwingUtilities.invokeAndWait(() -> s_mod.getTaskManager().exec(new AddTask<>(s_mod.getObstructions(), (Obstruction) obst(s_mod).clone()), "Add"));
		assertEquals("[Box, B2, Box]", names(s_mod, Obstruction.class));
	}

	/**
	 * The import fills an array section given with a bare colon along its second index, counts a
	 * formula letter that repeats, and keeps a DEADBAND control that it can't take among the
	 * additional records.
	 */
	@Test
	public void importFDSFields() throws Exception
	{
		PyroMod mod = read(new PyroMod(true), FDS_TEXT
			+ "&MATL ID='A', DENSITY=500, CONDUCTIVITY=0.1, SPECIFIC_HEAT=1.0 /\n&MATL ID='B', DENSITY=800, CONDUCTIVITY=0.2, SPECIFIC_HEAT=1.0 /\n"
			+ "&SURF ID='LAYER', MATL_ID(1,:)='A','B', MATL_MASS_FRACTION(1,:)=0.25,0.75, THICKNESS=0.01, EMISSIVITY=0.7 /\n"
			+ "&OBST XB=0,0.1,0,0.1,0,0.1, SURF_ID='LAYER' /\n&REAC ID='METHANOL', FUEL='METHANOL', FORMULA='CH3OH' /\n"
			+ "&DEVC ID='clock', QUANTITY='TIME', XYZ=0.5,0.5,0.5 /\n&CTRL ID='db', FUNCTION_TYPE='DEADBAND', INPUT_ID='clock', ON_BOUND='UPPER' /\n"
			+ "&PART ID='Tracer', MASSLESS=.TRUE. /\n&INIT PART_ID='Tracer', N_PARTICLES=10, XB=0,1,0,1,0,1 /\n"
			+ "&SURF ID='SEED', PART_ID='Tracer' /\n&VENT XB=0,1,0,1,0,0, SURF_ID='SEED' /\n");
		String text = JobsFixture.fds(mod);
		// The bare colon of MATL_MASS_FRACTION(1,:) is written out as 1:2 for the two values.
		assertTrue(text, text.contains("MATL_MASS_FRACTION(1,1:2)=2.5000000E-001,7.5000000E-001"));
		assertTrue(text, text.contains("EMISSIVITY=7.0000000E-001"));
		// In CH3OH the H appears twice, giving 3 + 1 = 4.
		assertTrue(text, text.contains("H=4.0"));
		assertTrue(mod.getUnprocessedRecords(), mod.getUnprocessedRecords().contains("FUNCTION_TYPE='DEADBAND'"));
		// a particle cloud without DT_INSERT inserts once, at the default mass per volume
		assertTrue(text, text.contains("PART_ID='Tracer', N_PARTICLES=10, XB="));
		// a surface that only injects particles
		assertTrue(text, text.contains("&SURF ID='SEED'"));
	}

	/** The faces of a CAD (OBJ) file become an obstruction, surfaced by its material, and its lines CAD lines. */
	@Test
	public void importCAD() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> s_mod.resetModel(true));
		File obj = temp("cube.obj", "mtllib cube.mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 0 0 1\nv 1 0 1\nv 1 1 1\nv 0 1 1\n"
			+ "o Cube\nusemtl Red\nf 1 4 3 2\nf 5 6 7 8\nf 1 2 6 5\nf 2 3 7 6\nf 3 4 8 7\nf 4 1 5 8\no Plan\nl 5 6 7\n");
		// The material file goes next to the OBJ file that names it.
		Files.write(new File(obj.getParentFile(), "cube.mtl").toPath(), "newmtl Red\nKd 1 0 0\n".getBytes());
		answer(() -> new ImportAction().actionPerformed(null), choose(obj), press("Finish"));
		// The import finishes on its own after Finish, so the test waits for it.
		waitFor(() -> !s_mod.getObstructions().flatten(Obstruction.class).isEmpty());
		assertEquals("Cube", obst(s_mod).getName());
		// The obstruction sits in a group directly under the obstruction list.
		assertSame(s_mod.getObstructions(), obst(s_mod).getParent().getParent());
		assertSame(s_mod.getSurfaceMgr().get("Red"), obst(s_mod).getSurfaces()[0]);
		GenericGeomSrc plan = s_mod.getObstructions().flatten(GenericGeomSrc.class).iterator().next();
		assertEquals("Plan", plan.getName());
		// The line's points (0,0,1), (1,0,1), (1,1,1) map (x,y,z) to (x,-z,y), so y becomes -1
		// throughout.
		assertEquals("AABox[(0.0, -1.0, 0.0) - (1.0, -1.0, 1.0)]", plan.getBounds().toString());
	}

	/** The viewpoints of a Smokeview .ini file become a group of views; an orthographic one is skipped, warned on its line. */
	@Test
	public void importINI() throws Exception
	{
		String vp = "VIEWPOINT5\n 0 -1 2\n 0.5 0.5 0.5 1.0 0\n 0.0 0.0 0.0 %d\n 0.0 -2.0 0.5\n 0.0 0.0\n"
			+ " 1 0 0 0\n 0 1 0 0\n 0 0 1 0\n 0 0 0 1\n 0 0 0 0 0 0 0\n 0 1 0 1 0 1\n%s\n";
		File ini = temp("views.ini", String.format(vp, 0, "Door") + String.format(vp, 1, "Plan"));
		StringBuilder msg = new StringBuilder();
		answer(() -> new ImportAction().actionPerformed(null), choose(ini), press("Use model bounds"), note(msg, "OK"), note(msg, "OK"));
		View door = null;
		for (View v : s_mod.getViews().flatten(View.class))
			if (((NamedPyroObject) v.getParent()).getName().equals("views.ini"))
				door = v;
		assertEquals("Door", door.getName());
		assertNotNull(door.get(View.PROP_CAMERA));
		assertTrue(msg.toString(), msg.toString().contains("17\nOrthographic"));
		assertTrue(msg.toString(), msg.toString().contains("Imported 1 object(s)."));
	}

	/** A BIM file's groups, materials, walls and holes become records; a bad line fails the import. */
	@Test
	public void importBIM() throws Exception
	{
		PyroMod mod = new PyroMod(true);
		File f = temp("b.bim", "[groups]\n0: -1 \"Floor 1\"\n[materials]\n0: \"Brick\"\n"
			+ "[walls]\n0: 0 \"Wall\" 0 0 2 0 0.2 0 3\n[holes]\n0: 0 \"Door\" 0.5 1.5 0 0.2 0 2\n");
		assertTrue(mod.readBIMFile(f.getPath()));
		assertEquals("[Wall]", names(mod, Obstruction.class));
		assertEquals("[Door]", names(mod, Hole.class));
		assertSame(mod.getSurfaceMgr().get("Brick"), obst(mod).getSurfaces()[0]);
		// Reading the file again reuses Brick rather than adding a second surface.
		assertTrue(mod.readBIMFile(f.getPath()));
		assertEquals(1, mod.getSurfaceMgr().getAll("Brick").size());
		// A wall line with too few fields fails the whole read.
		assertFalse(mod.readBIMFile(temp("bad.bim", "[walls]\n0: 0 Wall\n").getPath()));
	}

	/** The FDS export writes the records after the user section, and the Smokeview side files; it reads back. */
	@Test
	public void exportFDS() throws Exception
	{
		PyroMod mod = read(new PyroMod(true), FDS_TEXT);
		mod.setUnprocessedRecords("&CATF OTHER_FILES='a.fds'/");
		// The space in the name becomes an underscore in CHID and in the side files.
		File f = new File(Files.createTempDirectory("exp").toFile(), "my run.fds");
		FDS.newRenderer(mod).renderFile(f, new FDSRenderProps());
		String text = text(f);
		assertTrue(text.contains("CHID='my_run'"));
		assertTrue(text.indexOf("&CATF") < text.indexOf("&MESH"));
		assertTrue(new File(f.getParentFile(), "my_run.ini").isFile());
		assertTrue(text(new File(f.getParentFile(), "my_run.ge1")).length() > 0);
		PyroMod back = read(new PyroMod(true), text);
		assertEquals("[Box]", names(back, Obstruction.class));
		// The records are read back with whitespace around them.
		assertEquals(mod.getUnprocessedRecords(), back.getUnprocessedRecords().trim());
	}

	/** The viewpoint export writes the views that have a camera. */
	@Test
	public void exportINI() throws Exception
	{
		View door = new View("Door view");
		File f = new File(Files.createTempDirectory("ini").toFile(), "out.ini");
		answer(() -> {
			s_mod.getTaskManager().exec(new AddTask<>(s_mod.getViews(), door), "Add");
			// Saving the view state gives the view a camera; without one it would not be exported.
			s_mod.getTaskManager().exec(s_app.getModelView().taskSaveViewState(s_mod, Arrays.asList(door)), "Save Viewpoint");
			new ExportSmokeINIFileAction().actionPerformed(null);
		}, choose(f));
		String text = text(f);
		assertTrue(text, text.contains("VIEWPOINT5"));
		assertTrue(text, text.contains("Door view"));
	}

	/** The preferences dialog detects FDS's version (every time), stores what its fields hold; the FDS export follows the format chosen. */
	@Test
	public void preferences() throws Exception
	{
		// The application is shared, so its formatter and preferences are restored in the finally
		// block.
		FDSRenderProps.IDecimalFormatter old = s_app.getFDSRenderProps().getDecimalFormatter();
		s_app.getFDSRenderProps().setDecimalFormatter(new FDSRenderProps.ScientificFormatter());
		PyroPrefs.set(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN, true, false);
		String fds = PyroPrefs.getFDSLocation();
		PyroPrefs.setFDSLoc(PyroPrefs.FDS_SINGLE, new File("stubs/fds/fds.exe").getAbsolutePath());
		try {
			SwingUtilities.invokeAndWait(() -> {
				// Twenty new dialogs must each show the version, since the detection runs for
				// every dialog.
				for (int i = 0; i < 20; i++)
					assertNotNull(find(new PreferencesDialog(), JLabel.class, l -> "Version 6.5.3".equals(l.getText())));
				PreferencesDialog dlg = new PreferencesDialog();
				find(dlg, guiCheckBox.class, b -> b.getText().startsWith("Format FDS file")).setSelected(true);
				find(dlg, guiCheckBox.class, b -> b.getText().startsWith("Create Backup")).setSelected(false);
				dlg.saveData();
			});
			assertFalse(PyroPrefs.getBoolean(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN));
			// a version part of two digits
			File fds610 = temp("fds.sh", "#!/bin/sh\necho ' Version          : FDS 6.10.1' >&2\n");
			assertTrue(fds610.setExecutable(true));
			PyroPrefs.setFDSLoc(PyroPrefs.FDS_SINGLE, fds610.getAbsolutePath());
			SwingUtilities.invokeAndWait(() ->
				assertNotNull(find(new PreferencesDialog(), JLabel.class, l -> "Version 6.10.1".equals(l.getText()))));
			read(s_mod, FDS_TEXT);
			File f = File.createTempFile("pref", ".fds");
			FDS.newRenderer(s_mod).renderFile(f, s_app.getFDSRenderProps());
			// The chosen format wins over the scientific formatter set above: 0.0, not exponent
			// notation.
			assertTrue(text(f), text(f).contains("XB=0.2,0.4,0.2,0.4,0.0,0.2,"));
		} finally {
			s_app.getFDSRenderProps().setDecimalFormatter(old);
			PyroPrefs.set(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN, true, true);
			PyroPrefs.setFDSLoc(PyroPrefs.FDS_SINGLE, fds);
		}
	}

	/**
	 * Selects the last match and does nothing if no item has the name.
	 */
	static void select(JList<?> list, String name)
	{
		for (int i = 0; i < list.getModel().getSize(); i++)
			if (name.equals(((NamedPyroObject) list.getModel().getElementAt(i)).getName()))
				list.setSelectedIndex(i);
	}

	/** A library surface moves into the model, a model surface into the library, which is saved. */
	@Test
	public void libraries() throws Exception
	{
		read(s_mod, FDS_TEXT);
		File lib = temp("lib.fds", "&SURF ID='LIBSURF', COLOR='RED' /\n&SURF ID='WOOD' /\n&SURF ID='WOOD01' /\n"
			+ "&SURF ID='ZPUFF', SPEC_ID='WATER VAPOR', MASS_FLUX=0.01 /\n");
		File out = new File(lib.getParentFile(), "out.fds");
		LibraryDlg[] dlg = { null };
		SwingUtilities.invokeAndWait(() -> dlg[0] = new LibraryDlg(s_app.getMainFrame(), Surface.class));
		answer(() -> find(dlg[0], JButton.class, b -> "Load Library...".equals(b.getText())).doClick(), choose(lib));
		List<JList<?>> lists = new ArrayList<>();
		// The predicate never matches, so find() visits every JList, collecting them in order: the
		// model list, then the library list.
		find(dlg[0], JList.class, l -> !lists.add(l));
		SwingUtilities.invokeAndWait(() -> {
			select(lists.get(1), "LIBSURF");
			press("<--").accept(dlg[0]);
			// Rows 1 and 2 of the library list are taken to be WOOD and WOOD01.
			lists.get(1).setSelectionInterval(1, 2);
			press("<--").accept(dlg[0]);
			select(lists.get(1), "ZPUFF");
			press("<--").accept(dlg[0]);
			select(lists.get(0), "WOOD");
			press("-->").accept(dlg[0]);
		});
		assertNotNull(s_mod.getSurfaceMgr().get("LIBSURF"));
		// the library's WOOD, renamed, does not take the name of its WOOD01 arriving with it
		assertNotNull(s_mod.getSurfaceMgr().get("WOOD02"));
		// the surface uses the model's own predefined species, not a copy of it
		assertNull(s_mod.getExSpecList().get("WATER VAPOR01"));
		answer(() -> press("Save Current Library...").accept(dlg[0]), choose(out));
		assertTrue(text(out).contains("&SURF ID='WOOD'"));
		assertTrue(text(out).contains("&SURF ID='LIBSURF'"));
		SwingUtilities.invokeAndWait(dlg[0]::dispose);
	}
}
