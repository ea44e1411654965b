/* Stand-in for the thunderheadeng Swing toolkit: the process-wide application object. */
package thunderheadeng.gui;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * The application: one per process ({@link #getApp()}). It knows its name and install folder,
 * keeps the user's preferences (in the user's home folder), reports errors and crashes, owns the
 * main frame and shows the wait cursor over it.
 */
public class Application
{
	/** Whether the splash screen is shown at start-up. */
	public static final TypedProp<Boolean> PROP_SHOWSPLASH = new TypedProp<>("ShowSplash", true);

	private static Application s_app;

	private final String d_name;
	private final String d_installDir;
	private final TeciProps d_prefs = new TeciProps();
	private final File d_prefsFile;
	private JFrame d_mainFrame;
	private int d_waitCount;

	/**
	 * Makes this the application of the process and loads the preferences.
	 *
	 * @param installDir folder of the installation; null for the working folder
	 */
	protected Application(String name, String installDir)
	{
		s_app = this;
		d_name = name;
		d_installDir = installDir != null ? installDir : System.getProperty("user.dir");
		d_prefsFile = new File(new File(System.getProperty("user.home"), "." + name), name + "-prefs.xml");
		if (d_prefsFile.isFile()) {
			try (InputStream in = new FileInputStream(d_prefsFile)) {
				d_prefs.loadFromXML(in);
			} catch (IOException e) {
				System.err.println("Preferences not read: " + e);
			}
		}
	}

	/** The application of this process, or null before one is made. */
	public static Application getApp()
	{
		return s_app;
	}

	public String getName()
	{
		return d_name;
	}

	public String getInstallDir()
	{
		return d_installDir;
	}

	public JFrame getMainFrame()
	{
		return d_mainFrame;
	}

	protected void setMainFrame(JFrame frame)
	{
		d_mainFrame = frame;
	}

	/** The frame that has the focus, else the main frame. */
	public JFrame getActiveFrame()
	{
		for (Frame f : Frame.getFrames())
			if (f instanceof JFrame && f.isActive())
				return (JFrame) f;
		return d_mainFrame;
	}

	public TeciProps getPrefs()
	{
		return d_prefs;
	}

	/** The preference stored under key, or null. */
	public String getPreference(String key)
	{
		return d_prefs.getProperty(key);
	}

	public void setPreference(String key, String value)
	{
		d_prefs.setProperty(key, value);
	}

	/** Writes the preferences to the user's preference file. */
	public void savePreferences()
	{
		d_prefsFile.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(d_prefsFile)) {
			d_prefs.storeToXML(out, d_name);
		} catch (IOException e) {
			System.err.println("Preferences not saved: " + e);
		}
	}

	/** The folder last used for the kind of file named by key, or null. */
	public File getLastDir(String key)
	{
		String dir = getPreference(key);
		return dir != null ? new File(dir) : null;
	}

	/** Remembers the folder of file (or file itself, if it is a folder) under key. */
	public void setLastDir(String key, File file)
	{
		File dir = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
		if (dir != null)
			setPreference(key, dir.getPath());
	}

	/** Tells the user about the error. */
	public void error(guiExceptionError err)
	{
		err.getCause().printStackTrace();
		JOptionPane.showMessageDialog(getActiveFrame(), err.getMessage(), Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
	}

	/** Reports uncaught exceptions from now on, with handler's clean-up. */
	public void setCrashHandler(ICrashHandler handler)
	{
		CrashCatcher.install(this, handler);
	}

	/** Shows the wait cursor over the main frame until the matching {@link #endWaitCursor()}. */
	public void beginWaitCursor()
	{
		if (d_waitCount++ == 0)
			guiUtil.setWaitCursor(d_mainFrame, true);
	}

	public void endWaitCursor()
	{
		if (d_waitCount > 0 && --d_waitCount == 0)
			guiUtil.setWaitCursor(d_mainFrame, false);
	}
}
