/* Stand-in for the thunderheadeng Swing toolkit: backups and autosaves of the model file. */
package thunderheadeng.gui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * Keeps a backup copy of each model file opened, and an autosave file written at intervals, in one
 * folder of its own; files in that folder are "reserved" (not the user's own files).
 */
public class ModelBackup
{
	/** The default time between autosaves. */
	public static final UnitDouble DEF_AUTOSAVE_PERIOD = new UnitDouble(10.0, NonSI.MINUTE);

	private final File d_dir;
	private Timer d_timer;
	private File d_autosaveFile;

	/** @param dir folder of the backups and autosaves */
	public ModelBackup(File dir)
	{
		d_dir = dir;
	}

	private File backupOf(String fn)
	{
		return new File(d_dir, new File(fn).getName() + ".bak");
	}

	/** Copies the model file fn into the backup folder; returns whether it worked. */
	public boolean createBackupFile(String fn)
	{
		if (isReservedPath(fn))
			return false;
		try {
			d_dir.mkdirs();
			Files.copy(new File(fn).toPath(), backupOf(fn).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The backup of the model file fn, or null if there is none. */
	public File getBackupFile(String fn)
	{
		File f = backupOf(fn);
		return f.isFile() ? f : null;
	}

	/** @return whether fn lies in the backup folder */
	public boolean isReservedPath(String fn)
	{
		File parent = new File(fn).getAbsoluteFile().getParentFile();
		return parent != null && parent.equals(d_dir.getAbsoluteFile());
	}

	/**
	 * Calls save with the autosave file every period until {@link #cancelAutosave()}.
	 *
	 * @param name file name of the autosave file
	 */
	public synchronized void startAutosave(UnitDouble period, String name, Consumer<File> save)
	{
		cancelAutosave();
		d_dir.mkdirs();
		File file = new File(d_dir, name);
		long ms = Math.max(1000L, (long) (period.getValue(SI.SECOND) * 1000));
		d_timer = new Timer("Autosave", true);
		d_timer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				save.accept(file);
				synchronized (ModelBackup.this) {
					d_autosaveFile = file;
				}
			}
		}, ms, ms);
	}

	/** Stops autosaving; @return the path of the last autosave file written, or null */
	public synchronized String cancelAutosave()
	{
		if (d_timer != null)
			d_timer.cancel();
		d_timer = null;
		return d_autosaveFile != null && d_autosaveFile.isFile() ? d_autosaveFile.getAbsolutePath() : null;
	}
}
