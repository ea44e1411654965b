/* Stand-in for the thunderheadeng Swing toolkit: plays a recorded GUI robot script. */
package thunderheadeng.gui;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Plays a script of mouse and keyboard events with {@link Robot}. One command a line:
 * {@code move X Y}, {@code click} / {@code rclick}, {@code press KEY} (a KeyEvent name without
 * "VK_"), {@code type TEXT}, {@code delay MS}; empty lines and lines starting with '#' are skipped.
 */
public class RobotExec
{
	private static final int KEY_DELAY = 20;

	/**
	 * @param wait return only when the script has run and the events have been handled
	 * @throws FileNotFoundException when the script cannot be read
	 */
	public RobotExec(URL script, boolean wait) throws FileNotFoundException
	{
		if (script == null)
			throw new FileNotFoundException("robot script");
		List<String> lines = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(script.openStream(), StandardCharsets.UTF_8))) {
			for (String l; (l = in.readLine()) != null;)
				lines.add(l.trim());
		} catch (IOException e) {
			throw new FileNotFoundException(script + ": " + e.getMessage());
		}
		Thread t = new Thread(() -> play(lines), "RobotExec");
		t.start();
		if (wait) {
			try {
				t.join();
				SwingUtilities.invokeAndWait(() -> { });
			} catch (Exception e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static void play(List<String> lines)
	{
		Robot r;
		try {
			r = new Robot();
		} catch (AWTException | SecurityException e) {
			throw new IllegalStateException("No robot: " + e.getMessage(), e);
		}
		r.setAutoWaitForIdle(true);
		for (String line : lines) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] a = line.split("\\s+", 2);
			String arg = a.length > 1 ? a[1] : "";
			switch (a[0].toLowerCase()) {
			case "move":
				String[] xy = arg.split("\\s+");
				r.mouseMove(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
				break;
			case "click":
			case "rclick":
				int b = a[0].equalsIgnoreCase("click") ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
				r.mousePress(b);
				r.mouseRelease(b);
				break;
			case "press":
				key(r, code(arg));
				break;
			case "type":
				for (char c : arg.toCharArray())
					key(r, KeyEvent.getExtendedKeyCodeForChar(c));
				break;
			case "delay":
				r.delay(Integer.parseInt(arg));
				break;
			default:
				throw new IllegalArgumentException("Unknown robot command: " + line);
			}
		}
	}

	private static int code(String name)
	{
		try {
			return KeyEvent.class.getField("VK_" + name.toUpperCase()).getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Unknown key: " + name, e);
		}
	}

	private static void key(Robot r, int code)
	{
		r.keyPress(code);
		r.keyRelease(code);
		r.delay(KEY_DELAY);
	}
}
