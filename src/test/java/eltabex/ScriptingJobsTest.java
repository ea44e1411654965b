package eltabex;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.Test;

import eltabex.domain.Grid;
import eltabex.gui.DialogDriver;
import eltabex.gui.WindowJobsFixture;
import eltabex.io.extloader.DataStore;
import eltabex.test.LoaderWriterInputGen;
import pyroloader.IPyroGeomSrc;
import pyroloader.IPyroSurface;
import pyroloader.PyroPoint3d;
import pyroloader.PyroLoadOptions;

/** Scripts, plug-ins, the loader data store and the developer converter. */
public class ScriptingJobsTest extends WindowJobsFixture
{
	private static final String FDS = "&MESH ID='A', IJK=4,4,4, XB=0,1,0,1,0,1 /\n&SURF ID='FIRE', HRRPUA=500., RGB=255,0,0 /\n"
		+ "&OBST ID='box', XB=0.2,0.4,0.2,0.6,0,0.3, SURF_ID='FIRE' /\n";

	/** The model saved as the user saves it (File, Save). */
	private File psm() throws Exception
	{
		model(FDS);
		menu("File", "Save");
		// Save has given the app a filename, so this is the file on disk.
		return new File(d_app.getFilename());
	}

	private static List<String> meshes(PyroMod mod)
	{
		List<String> rv = new ArrayList<>();
		for (Grid g : mod.getGridManager().flatten())
			rv.add(g.getName());
		return rv;
	}

	/** A script run by the script host makes an app without a window and opens a model into it. */
	@Test
	public void scriptHost() throws Exception
	{
		File psm = psm();
		File js = write("run.js", "var app = api.create([]);\napi.open(app.getMediator(), '" + psm + "');\n");
		ScriptHost.main(new String[] { js.getPath() });
		// The app the script made is the one getApp returns, and it has no main frame.
		EltaBex app = EltaBex.getApp();
		assertNull(app.getMainFrame());
		assertEquals(Arrays.asList("A"), meshes(app.getMediator()));
	}

	/**
	 * The install folder's plug-in scripts become Plug-ins menu items (name, description, icon);
	 * choosing one runs its action on the app, and its api starts commands. A broken script is left out.
	 */
	@Test
	public void plugin() throws Exception
	{
		// Written where a.js's icon: 'i.png' points; its 16 pixel width is checked below.
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", write("plugins/i.png", ""));
		File made = new File(d_dir, "made");
		write("plugins/a.js", "var plugin = { name: 'Mark', description: 'Marks the model', icon: 'i.png',\n"
			+ " action: function(app) { app.getMediator().setUnprocessedRecords('&MISC TMPA=30. /'); api.exec('mkdir " + made + "'); } };\n");
		// The unbalanced braces keep this script from loading, so the menu holds one item.
		write("plugins/b.js", "var plugin = { name: 'Broken', action: function(app) { ;\n");
		EltaBex app = window();
		JMenu menu = null;
		for (int i = 0; i < app.getMainFrame().getJMenuBar().getMenuCount(); i++)
			if (app.getMainFrame().getJMenuBar().getMenu(i).getText().equals("Plug-ins"))
				menu = app.getMainFrame().getJMenuBar().getMenu(i);
		assertEquals(1, menu.getItemCount());
		JMenuItem item = menu.getItem(0);
		assertEquals("Mark", item.getText());
		assertEquals("Marks the model", item.getAction().getValue(Action.SHORT_DESCRIPTION));
		assertEquals(16, ((ImageIcon) item.getAction().getValue(Action.SMALL_ICON)).getIconWidth());
		DialogDriver.menu(app.getMainFrame(), "Plug-ins", "Mark");
		assertEquals("&MISC TMPA=30. /", app.getMediator().getUnprocessedRecords());
		// The command started through api.exec may finish after the menu call returns, so its
		// folder is awaited for up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && !made.isDirectory(); i++)
			Thread.sleep(50);
		assertTrue(made.isDirectory());
	}

	/**
	 * The loader data store reads a model file and an FDS file (answering the FDS version
	 * prompt, the only way it offers) and hands out meshes, obstructions and surfaces.
	 */
	@Test
	public void dataStore() throws Exception
	{
		PyroLoadOptions opts = new PyroLoadOptions(Version.APP_NAME, d_dir, null, true, false, 1, 2, 3, 4, 5, 6, 7);
		File psm = psm();
		// Pass 0 reads the saved model and pass 1 the FDS text; both must give the same meshes,
		// obstructions and surfaces.
		for (int i = 0; i < 2; i++) {
			DataStore ds = new DataStore();
			if (i == 0)
				ds.readEltaBex(psm.getPath(), opts);
			else
				try (DialogDriver d = new DialogDriver(DialogDriver.choose("FDS6"))) {
					ds.readFDS(write("in.fds", FDS).getPath(), opts);
				}
			List<String> objs = new ArrayList<>();
			for (IPyroGeomSrc src : ds.getGeomObjs()) {
				PyroPoint3d[] b = src.getGeom().getBoundingBox();
				objs.add(src.getName() + " " + src.getType() + " " + b[0].x + "," + b[0].y + "," + b[0].z + " " + b[1].x + "," + b[1].y + "," + b[1].z);
			}
			// Each entry is the name, the type, then the bounding box's lower and upper corners.
			// For example, box's XB=0.2,0.4,0.2,0.6,0,0.3 gives 0.2,0.2,0.0 and 0.4,0.6,0.3.
			assertEquals(Arrays.asList("A 5 0.0,0.0,0.0 1.0,1.0,1.0", "box 3 0.2,0.2,0.0 0.4,0.6,0.3"), objs);
			List<String> surfs = new ArrayList<>();
			for (IPyroSurface s : ds.getSurfaces())
				surfs.add(s.getName() + " " + s.getColor());
			// Other surfaces may be listed too, so only FIRE's entry is looked for; RGB=255,0,0
			// gives Color[r=255,g=0,b=0].
			assertTrue(surfs.toString(), surfs.contains("FIRE java.awt.Color[r=255,g=0,b=0]"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ds.printSummary(new PrintStream(out, true));
			assertTrue(out.toString(), out.toString().contains("Num Grids: 1") && out.toString().contains("Num Obstructions: 1"));
		}
		// A driver with no answers closes the version prompt, and the read then throws
		// CancellationException.
		try (DialogDriver d = new DialogDriver()) {
			new DataStore().readFDS(new File(d_dir, "in.fds").getPath(), opts);
			fail("closing the version prompt cancels the read");
		} catch (CancellationException e) {
			// expected
		}
	}

	/** The developer converter copies each model of a folder tree and writes it as an FDS 6 file beside the copy, if it opens. */
	@Test
	public void convertFolder() throws Exception
	{
		File in = new File(d_dir, "in");
		Files.createDirectories(new File(in, "sub").toPath());
		Files.copy(psm().toPath(), new File(in, "sub/m.psm").toPath());
		// This file is not a model, so it is copied but no FDS 6 file is written for it.
		write("in/bad.psm", "not a model");
		File out = new File(d_dir, "out");
		Field log = LoaderWriterInputGen.class.getDeclaredField("LOG");
		log.setAccessible(true);
		Constructor<?> logger = Class.forName("eltabex.test.LoaderWriterInputGen$Logger").getDeclaredConstructor(File.class);
		logger.setAccessible(true);
		out.mkdirs();
		// Set before proc runs so that its log goes to out/load.txt, which is why out is made
		// first.
		log.set(null, logger.newInstance(new File(out, "load.txt")));
		// The output folder comes first and the input second. The tree is mirrored, so
		// in/sub/m.psm gives out/sub/m.psm.fds6.
		LoaderWriterInputGen.proc(out, in);
		String fds6 = new String(Files.readAllBytes(new File(out, "sub/m.psm.fds6").toPath()));
		assertTrue(fds6, fds6.contains("&MESH ID='A'") && fds6.contains("&OBST ID='box'"));
		assertTrue(new File(out, "bad.psm").isFile());
		assertFalse(new File(out, "bad.psm.fds6").exists());
	}
}
