package eltabex.gui;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.Before;
import org.junit.Test;

import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.INamed;
import eltabex.domain.ResultsArchive;
import eltabex.gui.fds.ArchiveResultsDlg;
import eltabex.gui.actions.ExposedOverlapValidation;
import eltabex.gui.actions.FlameConditionValidation;
import eltabex.gui.actions.VentCollapseValidation;
import eltabex.io.Error;
import eltabex.io.IOUtil;
import eltabex.io.TimeHistoryData;
import thunderheadeng.gui.Graph;

/** Runs of FDS, MPI and Smokeview through the stand-ins in stubs/fds, and their results. */
public class RunJobsTest extends WindowJobsFixture
{
	@Before
	public void tools()
	{
		File dir = new File("stubs/fds").getAbsoluteFile(); // in the project folder
		PyroPrefs.setFDSLoc(PyroPrefs.FDS_SINGLE, new File(dir, "fds.exe").getPath());
		PyroPrefs.setFDSLoc(PyroPrefs.FDS_RUNFDS, new File(dir, "runfds.exe").getPath());
		PyroPrefs.setFDSLoc(PyroPrefs.FDS_MPIEXEC, new File(dir, "mpiexec.exe").getPath());
		PyroPrefs.setFDSLoc(PyroPrefs.FDS_SMOKEVIEW, new File(dir, "smokeview.exe").getPath());
	}

	/** The run monitors of earlier runs, whose text {@link #log} must not read. */
	private static final List<Frame> s_old = new ArrayList<>();

	/** Marks the run monitors made so far as old. */
	@Before
	public void forget()
	{
		s_old.addAll(Arrays.asList(Frame.getFrames()));
	}

	/** The run monitor made last, since {@link #forget} (a Smokeview run hides it when Smokeview ends). */
	private static FDSRunMonitor monitor()
	{
		FDSRunMonitor rv = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof FDSRunMonitor && !s_old.contains(f))
				rv = (FDSRunMonitor) f;
		return rv;
	}

	/** The text of the last run monitor once it holds text (waiting at most 20 s). */
	private static String log(String text) throws Exception
	{
		String log = "";
		for (int i = 0; i < 400 && !log.contains(text); i++, Thread.sleep(50))
			log = monitor() == null ? "" : ((JTextArea) JobsFixture.get(monitor(), "d_textArea")).getText();
		assertTrue(log, log.contains(text));
		return log;
	}

	private static final String ROOM = "&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /\n&TIME T_END=4. /\n"
		+ "&SURF ID='FIRE', HRRPUA=500. /\n&REAC FUEL='PROPANE' /\n&OBST XB=0.4,0.6,0.4,0.6,0,0.2, SURF_ID='FIRE' /\n";

	/**
	 * Run FDS writes the model's FDS file into a folder beside the model, removes a stale stop
	 * file, shows FDS's progress to T_END and then runs Smokeview on the run's results.
	 */
	@Test
	public void runFDSLocal() throws Exception
	{
		model(ROOM);
		File fds = new File(d_dir, "my run/my run.fds");
		fds.getParentFile().mkdirs();
		new File(fds.getParentFile(), "my_run.stop").createNewFile();
		menu("Analysis", "Run FDS...");
		String log = log("Smokeview: opened " + new File(fds.getParentFile(), "my_run.smv"));
		String text = read(fds);
		assertTrue(text, text.contains("CHID='my_run'") && text.contains("&MESH") && text.contains("&OBST"));
		assertTrue(log, log.contains("Simulation Time:     4.00 s") && log.contains("STOP: FDS completed successfully"));
		assertEquals("4.0s / 4.0s", ((JLabel) JobsFixture.get(monitor(), "d_ammtProgLbl")).getText());
		// a short line starting with "Time" does not stop the reading of the lines after it
		monitor().new FDSTextMonitor(new ByteArrayInputStream("Time\n Time Step: 3, Simulation Time: 2.00 s\n".getBytes()), Color.BLACK, true).run();
		assertEquals("2.0s / 4.0s", ((JLabel) JobsFixture.get(monitor(), "d_ammtProgLbl")).getText());
	}

	/** A solver file that exists but cannot be started is reported, and the monitor does not count it as running. */
	@Test
	public void runFDSNotStartable() throws Exception
	{
		model(ROOM);
		File tool = new File(d_dir, "fds.exe");
		tool.createNewFile();
		PyroPrefs.setFDSLoc(PyroPrefs.FDS_SINGLE, tool.getPath());
		PyroPrefs.setFDSLoc(PyroPrefs.FDS_RUNFDS, tool.getPath());
		String shown = menu("Analysis", "Run FDS...", "OK");
		assertTrue(shown, shown.contains("An unknown error ocurred while attempting to run FDS."));
		assertFalse(FDSRunMonitor.isFDSRunning());
	}

	/** Stop ends the run early through "CHID.stop" beside the input file; Kill ends it at once; Save Log writes the output. */
	@Test
	public void stopAndKill() throws Exception
	{
		model(ROOM.replace("T_END=4.", "T_END=600."));
		menu("Analysis", "Run FDS...");
		log("Simulation Time:     2.00 s");
		SwingUtilities.invokeAndWait(() -> DialogDriver.press(monitor().getContentPane(), "Stop"));
		log("STOP: FDS stopped by user");
		forget();
		menu("Analysis", "Run FDS...");
		log("Simulation Time:     2.00 s");
		SwingUtilities.invokeAndWait(() -> DialogDriver.press(monitor().getContentPane(), "Kill"));
		// the run's own thread marks it ended once the killed process is gone
		for (int i = 0; i < 100 && FDSRunMonitor.isFDSRunning(); i++)
			Thread.sleep(50);
		assertFalse(FDSRunMonitor.isFDSRunning());
		File saved = new File(d_dir, "run.log");
		try (DialogDriver d = new DialogDriver(DialogDriver.file(saved))) {
			SwingUtilities.invokeAndWait(() -> DialogDriver.press(monitor().getContentPane(), "Save Log"));
		}
		String log = read(saved);
		assertTrue(log, log.contains("Simulation Time:     2.00 s") && !log.contains("STOP"));
	}

	/** A parallel run checks MPI's process manager and stored credentials, then runs FDS through mpiexec. */
	@Test
	public void runFDSParallel() throws Exception
	{
		model(ROOM);
		menu("Analysis", "Run FDS Parallel...");
		assertTrue(log("STOP: FDS completed successfully").contains("Simulation Time:     4.00 s"));
	}

	/**
	 * The cluster dialog refuses duplicate host names, assigns the meshes to the hosts in order
	 * (extra meshes to the last host), warns that the FDS file is not on a share, remembers the
	 * hosts, writes the FDS file and checks MPI before starting.
	 */
	@Test
	public void runFDSCluster() throws Exception
	{
		model("&MESH ID='A', IJK=2,2,2, XB=0,1,0,1,0,1 /\n&MESH ID='B', IJK=2,2,2, XB=1,2,0,1,0,1 /\n"
			+ "&MESH ID='C', IJK=2,2,2, XB=2,3,0,1,0,1 /\n");
		String[] assigned = new String[2];
		Consumer<Window> hosts = w -> {
			DefaultTableModel m = (DefaultTableModel) ((JTable) JobsFixture.get(w, "d_table")).getModel();
			m.setRowCount(2);
			m.setValueAt("localhost", 0, 0);
			m.setValueAt(1, 0, 1);
			m.setValueAt("LOCALHOST", 1, 0);
			m.setValueAt(1, 1, 1);
			DialogDriver.press(w, "OK");
			m.setValueAt("127.0.0.1", 1, 0);
			assigned[0] = (String) m.getValueAt(0, 2);
			assigned[1] = (String) m.getValueAt(1, 2);
			DialogDriver.press(w, "OK");
		};
		String shown = menu("Analysis", "Run FDS on Cluster...", hosts, "OK", "Yes");
		assertTrue(shown, shown.contains("Duplicate host names") && shown.contains("FDS file may not be visible to other hosts"));
		assertArrayEquals(new String[] { "A", "B; C" }, assigned);
		assertEquals(2, PyroPrefs.getInt(PyroPrefs.PREF_CLUSTER_NUMHOSTS));
		log("STOP: FDS completed successfully");
		assertTrue(new File(d_dir, "my run/my_run.smv").isFile());
	}

	private static final String VENTS = "&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /\n&SURF ID='FIRE', HRRPUA=500. /\n"
		+ "&VENT ID='thin', XB=0.51,0.54,0.2,0.8,0,0, SURF_ID='FIRE' /\n&VENT ID='wide', XB=0.2,0.6,0.2,0.8,0,0, SURF_ID='FIRE' /\n"
		+ "&VENT ID='away', XB=2.51,2.54,0.2,0.8,0,0, SURF_ID='FIRE' /\n";

	private List<String> names(Collection<?> objs)
	{
		List<String> rv = new ArrayList<>();
		for (Object o : objs)
			rv.add(((INamed) o).getName());
		Collections.sort(rv);
		return rv;
	}

	/**
	 * Before a run the model is checked; OK on the prompt selects the vents that collapse on the
	 * mesh and stops, Ignore goes on with the run.
	 */
	@Test
	public void runChecksModel() throws Exception
	{
		model(VENTS + "&REAC FUEL='PROPANE' /\n");
		File fds = new File(d_dir, "my run/my run.fds");
		String shown = menu("Analysis", "Run FDS...", "OK");
		assertTrue(shown, shown.startsWith("Warning\nThe model contains 1 vents that will be collapsed"));
		assertEquals(Arrays.asList("thin"), names(d_app.getMediator().getSelectionModel().getSelection()));
		assertFalse(fds.exists());
		menu("Analysis", "Run FDS...", "Ignore");
		log("STOP: FDS completed successfully");
		assertTrue(fds.exists());
	}

	/** The rules of the checks: burning without a reaction, layered surfaces with exposed backing across misaligned meshes, a vent collapsing on a mesh boundary. */
	@Test
	public void runCheckRules() throws Exception
	{
		model(VENTS);
		PyroMod mod = d_app.getMediator();
		assertEquals(Arrays.asList("FIRE"), names(new FlameConditionValidation().validateModel(d_app, mod)));
		String sheet = "&MATL ID='STEEL', CONDUCTIVITY=45., SPECIFIC_HEAT=0.46, DENSITY=7850. /\n"
			+ "&SURF ID='SHEET', MATL_ID='STEEL', THICKNESS=0.003, BACKING='EXPOSED' /\n"
			+ "&MESH ID='M1', IJK=10,10,10, XB=0,1,0,1,0,1 /\n&OBST ID='wall', XB=0.95,1.05,0.2,0.8,0,1, SURF_ID='SHEET' /\n"
			+ "&OBST ID='far', XB=0.2,0.3,0.2,0.8,0,1, SURF_ID='SHEET' /\n";
		model(sheet + "&MESH ID='M2', IJK=10,10,10, XB=1,2,0,1,0,1 /\n");
		assertTrue(new ExposedOverlapValidation().validateModel(d_app, mod).isEmpty());
		model(sheet + "&MESH ID='M2', IJK=10,7,10, XB=1,2,0,1,0,1 /\n");
		assertEquals(Arrays.asList("wall"), names(new ExposedOverlapValidation().validateModel(d_app, mod)));
		// a vent collapsing in its mesh is reported though it touches the mesh beside it
		model("&MESH ID='M1', IJK=10,10,10, XB=0,1,0,1,0,1 /\n&MESH ID='M2', IJK=10,10,10, XB=1,2,0,1,0,1 /\n"
			+ "&SURF ID='FIRE', HRRPUA=500. /\n&VENT ID='edge', XB=1.0,1.04,0.2,0.8,0,0, SURF_ID='FIRE' /\n");
		assertEquals(Arrays.asList("edge"), names(new VentCollapseValidation().validateModel(d_app, mod)));
	}

	/**
	 * Viewing results writes nothing and starts Smokeview on the run's .smv; a Smokeview preview
	 * runs FDS first and always runs Smokeview after it.
	 */
	@Test
	public void smokeview() throws Exception
	{
		model(ROOM);
		PyroPrefs.set(PyroPrefs.PREF_RUNSV, false, false);
		File smv = new File(d_dir, "my run/my_run.smv");
		menu("Analysis", "Run Smokeview...");
		assertTrue(log("Smokeview: opened " + smv).contains("STOP: FDS completed successfully"));
		assertTrue(((AbstractButton) JobsFixture.get(monitor(), "d_cbRunSV")).isSelected());
		File fds = new File(d_dir, "my run/my run.fds");
		fds.delete();
		forget();
		menu("Analysis", "View Results in Smokeview");
		assertTrue(log("Smokeview: opened " + smv).startsWith("\nStarting Smokeview"));
		assertFalse(fds.exists());
		assertFalse(((AbstractButton) JobsFixture.get(monitor(), "d_cbRunSV")).isSelected());
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** Archiving zips the results folder beside it (and removes it, unless retained); restoring unzips it back and keeps the archive. */
	@Test
	public void archiveAndRestore() throws Exception
	{
		model(ROOM);
		File res = new File(d_dir, "my run");
		write("my run/my_run.smv", "smv");
		write("my run/csv/my_run_devc.csv", "s,C\nTime,TC\n0.,20.\n");
		PyroPrefs.set(ArchiveResultsDlg.PREF_METHOD, 2, false);
		PyroPrefs.set(ArchiveResultsDlg.PREF_RETAIN, false, false);
		menu("Analysis", "Archive Results...", (Consumer<Window>) w -> {
			w.setName("first");
			DialogDriver.press(w, "OK");
		});
		assertFalse(res.exists());
		File zip = new File(d_dir, "first.zip");
		try (ZipFile z = new ZipFile(zip)) {
			assertEquals(2, z.size());
			assertNotNull(z.getEntry("csv/my_run_devc.csv"));
		}
		menu("Analysis", "Restore Results...", "OK");
		assertEquals("smv", read(new File(res, "my_run.smv")));
		assertEquals("s,C\nTime,TC\n0.,20.\n", read(new File(res, "csv/my_run_devc.csv")));
		assertTrue(zip.isFile());
	}

	/** The archive methods refuse to overwrite, drop removed archives, keep or delete their source, and unzip only inside the destination. */
	@Test
	public void archiveRules() throws Exception
	{
		File src = new File(d_dir, "res");
		write("res/a.txt", "aaa");
		write("res/d/b.txt", "bb");
		ResultsArchive.UNCOMPRESSED.archive(src, d_dir, "u", true, null);
		try {
			ResultsArchive.UNCOMPRESSED.archive(src, d_dir, "u", true, null);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().endsWith("u.zip already exists."));
		}
		ResultsArchive.UNCOMPRESSED.restore(d_dir, "u", new File(d_dir, "back"), false);
		assertEquals("bb", read(new File(d_dir, "back/d/b.txt")));
		ResultsArchive.DIRECTORY.archive(src, d_dir, "copy", true, null);
		assertEquals("aaa", read(new File(d_dir, "copy/a.txt")));
		assertTrue(src.isDirectory());
		ResultsArchive ra = d_app.getMediator().getResultsArchive();
		ra.addArchive(new ResultsArchive.Record("u", ResultsArchive.UNCOMPRESSED, 1));
		ra.addArchive(new ResultsArchive.Record("copy", ResultsArchive.DIRECTORY, 2));
		assertEquals(1, ra.getActiveArchives(d_dir).size());
		write("res/late.txt", "x");
		ResultsArchive.COMPRESSED.archive(new File(d_dir, "copy"), d_dir, "c", true, new ResultsArchive.CompressedOptions(9));
		try {
			IOUtil.checkZippedFile(src, new File(d_dir, "c.zip"));
			fail("a zip that lacks a file must not pass, or the results would be deleted");
		} catch (IOException e) {
			// expected
		}
		File evil = new File(d_dir, "evil.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(evil))) {
			z.putNextEntry(new ZipEntry("../evil.txt"));
		}
		try {
			IOUtil.unzip(evil, new File(d_dir, "x"));
			fail();
		} catch (IOException e) {
			assertFalse(new File(d_dir, "evil.txt").exists());
		}
		// an archive that another zip tool wrote, with its folders as entries of their own
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(d_dir, "tool.zip")))) {
			z.putNextEntry(new ZipEntry("d/"));
			z.putNextEntry(new ZipEntry("d/b.txt"));
			z.write("bb".getBytes());
		}
		ResultsArchive.COMPRESSED.restore(d_dir, "tool", new File(d_dir, "tool"), true);
		assertEquals("bb", read(new File(d_dir, "tool/d/b.txt")));
	}

	private static TimeHistoryPlotDlg plot()
	{
		for (Frame f : Frame.getFrames())
			if (f instanceof TimeHistoryPlotDlg && f.isShowing())
				return (TimeHistoryPlotDlg) f;
		return null;
	}

	/** A time history CSV is plotted per column (one it can't read is reported, one with no row yet opens empty); Refresh reads the rows FDS added since, or the file a new run wrote; Image Capture saves a PNG. */
	@Test
	public void plotTimeHistory() throws Exception
	{
		model(ROOM);
		File bad = write("my run/bad.csv", "s,C\nTime,TC1,TC2\n0.0,20.0,20.0\n");
		String shown = menu("Analysis", "Plot Time History Results...", DialogDriver.file(bad), "OK");
		assertTrue(shown, shown.endsWith("Error Reading CSV File\nFile format error or unsupported."));
		assertNull(plot());
		menu("Analysis", "Plot Time History Results...", DialogDriver.file(write("my run/started.csv", "s,C\nTime,TC1\n")));
		SwingUtilities.invokeAndWait(() -> plot().dispose());
		File csv = write("my run/my_run_devc.csv", "s,C,C\nTime,TC1,TC2\n0.0,20.0,20.0\n1.0,25.0,21.0\n");
		menu("Analysis", "Plot Time History Results...", DialogDriver.file(csv));
		TimeHistoryPlotDlg dlg = plot();
		JList<?> list = DialogDriver.find(dlg.getContentPane(), JList.class);
		assertEquals(2, list.getModel().getSize());
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(1));
		Graph g = JobsFixture.get(dlg, "d_graph");
		assertEquals("TC2", JobsFixture.get(g, "d_title"));
		assertEquals(" (C)", JobsFixture.get(g, "d_yTitle"));
		Files.write(csv.toPath(), "2.0,30.0,22.0\n".getBytes(), StandardOpenOption.APPEND);
		SwingUtilities.invokeAndWait(() -> DialogDriver.press(dlg.getJMenuBar().getMenu(0).getPopupMenu(), "Refresh..."));
		List<?> series = JobsFixture.get(g, "d_series");
		assertArrayEquals(new double[] { 20, 21, 22 }, JobsFixture.get(series.get(0), "d_y"), 0);
		Files.write(csv.toPath(), "3.0,3".getBytes(), StandardOpenOption.APPEND);
		try (DialogDriver d = new DialogDriver("OK")) {
			SwingUtilities.invokeAndWait(() -> DialogDriver.press(dlg.getJMenuBar().getMenu(0).getPopupMenu(), "Refresh..."));
			assertTrue(d.texts().get(0).startsWith("Incomplete CSV File"));
		}
		// the rows read before a last row FDS is still writing are plotted
		Files.write(csv.toPath(), "0.0,23.0\n4.0,4".getBytes(), StandardOpenOption.APPEND);
		try (DialogDriver d = new DialogDriver("OK")) {
			SwingUtilities.invokeAndWait(() -> DialogDriver.press(dlg.getJMenuBar().getMenu(0).getPopupMenu(), "Refresh..."));
		}
		series = JobsFixture.get(g, "d_series");
		assertArrayEquals(new double[] { 20, 21, 22, 23 }, JobsFixture.get(series.get(0), "d_y"), 0);
		Files.write(csv.toPath(), "s,C\nTime,TC1\n0.0,20.0\n".getBytes());
		SwingUtilities.invokeAndWait(() -> DialogDriver.press(dlg.getJMenuBar().getMenu(0).getPopupMenu(), "Refresh..."));
		assertEquals("TC1", JobsFixture.get(g, "d_title"));
		File png = new File(d_dir, "plot.png");
		try (DialogDriver d = new DialogDriver(DialogDriver.file(png))) {
			SwingUtilities.invokeAndWait(() -> DialogDriver.press(dlg.getJMenuBar().getMenu(0).getPopupMenu(), "Image Capture..."));
		}
		assertEquals(g.getWidth(), ImageIO.read(png).getWidth());
	}

	/** Reading FDS 4 files (count, quantities, labels, units lines), a missing file, and a last line FDS is still writing. */
	@Test
	public void timeHistoryFormats() throws Exception
	{
		File csv = write("thcp.csv", "2\n,TEMP\nTime,TC1\ns,C\n0.0,20.0\n1.0,25.0\n");
		TimeHistoryData d = new TimeHistoryData(csv);
		assertEquals(Error.ERROR_NONE, d.getError());
		assertEquals(Arrays.asList("", "TEMP"), d.getQuantities());
		assertEquals(Arrays.asList("s", "C"), d.getUnits());
		assertEquals(2, d.getNumValues());
		assertEquals(Error.ERROR_OPENING, new TimeHistoryData(new File(d_dir, "none.csv")).getError());
		StringBuilder b = new StringBuilder("s,C\nTime,TC1\n");
		for (int i = 0; i < 10; i++)
			b.append(i).append(".0,20.0\n");
		d = new TimeHistoryData(write("thcp.csv", b.append("10.0,").toString()));
		assertEquals(Error.ERROR_VALUES_BASE, d.getError());
		assertEquals(10, d.getNumValues());
	}
}
