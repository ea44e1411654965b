/* Stand-in for the thunderheadeng Swing toolkit: crash reporting with the user's last actions. */
package thunderheadeng.gui;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import eltabex.Intl;

/**
 * Remembers the user's last actions and, once installed, turns an uncaught exception into a crash
 * log (stack trace and actions), lets the application's {@link ICrashHandler} clean up, and tells
 * the user.
 */
public final class CrashCatcher
{
	private static final int MAX_ACTIONS = 50;

	private static final Deque<String> s_actions = new ArrayDeque<>();

	private CrashCatcher()
	{
	}

	/** Notes an action of the user for the crash log. */
	public static synchronized void logAction(String action)
	{
		if (s_actions.size() == MAX_ACTIONS)
			s_actions.removeFirst();
		s_actions.addLast(action);
	}

	/** Reports uncaught exceptions of every thread for app. */
	static void install(Application app, ICrashHandler handler)
	{
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashed(app, handler, e));
	}

	private static void crashed(Application app, ICrashHandler handler, Throwable e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.println("Last actions:");
		synchronized (CrashCatcher.class) {
			for (String a : s_actions)
				pw.println("  " + a);
		}
		pw.flush();
		System.err.print(sw);
		List<String> messages = new ArrayList<>();
		try {
			String dir = handler.getLogFileDir();
			File log = File.createTempFile("crash", ".log", dir != null ? new File(dir) : null);
			Files.write(log.toPath(), sw.toString().getBytes("UTF-8"));
			messages.add(Intl.intl("Crash Log:") + log.getAbsolutePath());
		} catch (IOException | RuntimeException ex) {
			messages.add(Intl.intl("The crash log could not be written."));
		}
		handler.cleanup(app, messages);
		String text = Intl.intl("An unexpected error occurred:") + "\n" + e + "\n\n" + String.join("\n", messages);
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(app.getActiveFrame(), text,
			Intl.intl("Error"), JOptionPane.ERROR_MESSAGE));
	}
}
