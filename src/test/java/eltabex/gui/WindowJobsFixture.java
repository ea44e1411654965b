package eltabex.gui;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import eltabex.EltaBex;
import eltabex.Version;

/**
 * Shared by the job tests that drive the main window: preferences of their own (not the user's), a
 * temp folder, and an app with its window, installed in that folder.
 */
public abstract class WindowJobsFixture
{
	/**
	 * The user's home, read once when the class loads, so userPrefs can put it back after
	 * privatePrefs has replaced it.
	 */
	private static final String HOME = System.getProperty("user.home");
	protected File d_dir;
	protected EltaBex d_app;

	@BeforeClass
	public static void privatePrefs() throws Exception
	{
		// Points user.home at a fresh temp folder so the app's preferences live there and not in
		// the user's.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
	}

	@AfterClass
	public static void userPrefs()
	{
		System.setProperty("user.home", HOME);
	}

	@Before
	public void openWindow() throws Exception
	{
		d_dir = Files.createTempDirectory("jobs").toFile();
		d_app = window();
	}

	@After
	public void closeWindows()
	{
		// Disposes every frame, not just the main window, so no dialog or window outlives its
		// test.
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	/** A new app with its window, installed in the temp folder. */
	protected EltaBex window() throws Exception
	{
		EltaBex[] app = new EltaBex[1];
		// Built and shown on the event thread. invokeAndWait returns only after the window is up,
		// and the one-element array carries the app out of the lambda.
		SwingUtilities.invokeAndWait(() -> {
			app[0] = new EltaBex(Version.APP_NAME, d_dir, null);
			app[0].showApp();
		});
		return app[0];
	}

	protected File write(String name, String text) throws Exception
	{
		File f = new File(d_dir, name);
		// Creates any folders in the name, so a name may hold subfolders.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/** Reads the FDS text into the app's model (on the event thread, as the window wants); the model is "my run.psm". */
	protected void model(String fds) throws Exception
	{
		File f = write("in.fds", fds);
		SwingUtilities.invokeAndWait(() -> {
			try {
				d_app.getMediator().readFDS6File(f.getPath(), true);
			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so the failure is wrapped and
				// invokeAndWait reports it to the test.
				throw new IllegalStateException(e);
			}
			d_app.setFilename(new File(d_dir, "my run.psm").getPath(), false);
		});
	}

	protected String menu(String menu, String item, Object... answers) throws Exception
	{
		return DialogDriver.menu(d_app.getMainFrame(), menu, item, answers);
	}
}
