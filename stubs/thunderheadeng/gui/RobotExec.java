/* Stand-in for the thunderheadeng Swing toolkit: plays a recorded GUI robot script. */
package thunderheadeng.gui;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * Plays a script of mouse and keyboard events with {@link Robot}. One command a line:
 * {@code move X Y}, {@code click} / {@code rclick} / {@code dclick} (at the mouse, or with a TEXT:
 * at the centre of the showing button, menu item, label, tab, list entry, tree row or combo box
 * that shows TEXT, waited for up to 10 s; a prefix button:, menu:, label:, combo:, tab:, list: or
 * tree: picks that kind only), {@code field LABEL} (clicks the field the label names),
 * {@code press KEY} (a KeyEvent name without "VK_", modifiers as in {@code ctrl+A}),
 * {@code type TEXT} (US keyboard), {@code delay MS}; empty lines and lines starting with '#' are
 * skipped.
 */
public class RobotExec
{
	private static final int KEY_DELAY = 20;
	private static final int FIND_TIMEOUT = 10000;
	private static final List<String> KINDS = Arrays.asList("button", "menu", "label", "combo", "tab", "list", "tree");
	private static final String SHIFTED = "~!@#$%^&*()_+{}|:\"<>?", UNSHIFTED = "`1234567890-=[]\\;',./";

	/**
	 * @param wait return only when the script has run and the events have been handled; a failing
	 *        command is then thrown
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
		RuntimeException[] failure = new RuntimeException[1];
		Thread t = new Thread(() -> {
			try {
				play(lines);
			} catch (RuntimeException e) {
				failure[0] = e;
			}
		}, "RobotExec");
		t.start();
		if (wait) {
			try {
				t.join();
				SwingUtilities.invokeAndWait(() -> { });
			} catch (Exception e) {
				Thread.currentThread().interrupt();
			}
			if (failure[0] != null)
				throw failure[0];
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
			String cmd = a[0].toLowerCase(), arg = a.length > 1 ? a[1] : "";
			switch (cmd) {
			case "move":
				String[] xy = arg.split("\\s+");
				r.mouseMove(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
				break;
			case "click":
			case "rclick":
			case "dclick":
			case "field":
				if (!arg.isEmpty()) {
					Point p = find(arg, cmd.equals("field"));
					r.mouseMove(p.x, p.y);
				}
				int b = cmd.equals("rclick") ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
				r.setAutoWaitForIdle(false);
				for (int i = cmd.equals("dclick") ? 2 : 1; i > 0; i--) {
					r.mousePress(b);
					r.mouseRelease(b);
				}
				r.setAutoWaitForIdle(true);
				r.waitForIdle();
				break;
			case "press":
				List<Integer> keys = new ArrayList<>();
				for (String k : arg.split("\\+"))
					keys.add(code(k));
				keys(r, keys);
				break;
			case "type":
				for (char c : arg.toCharArray())
					type(r, c);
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
			return KeyEvent.class.getField("VK_" + name.toUpperCase().replace("CTRL", "CONTROL")).getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Unknown key: " + name, e);
		}
	}

	private static void type(Robot r, char c)
	{
		int ix = SHIFTED.indexOf(c);
		int code = KeyEvent.getExtendedKeyCodeForChar(ix >= 0 ? UNSHIFTED.charAt(ix) : c);
		keys(r, ix >= 0 || Character.isUpperCase(c) ? Arrays.asList(KeyEvent.VK_SHIFT, code) : Arrays.asList(code));
	}

	/** Presses the keys in order and releases them in reverse, waiting for nothing between, so that no key repeats. */
	private static void keys(Robot r, List<Integer> codes)
	{
		r.setAutoWaitForIdle(false);
		for (int c : codes)
			r.keyPress(c);
		for (int i = codes.size() - 1; i >= 0; i--)
			r.keyRelease(codes.get(i));
		r.setAutoWaitForIdle(true);
		r.waitForIdle();
		r.delay(KEY_DELAY);
	}

	/**
	 * @return the screen centre of the showing component (or list entry, tab, tree row) that shows
	 *         text, or with field of the component its label names; popups first, then buttons, then
	 *         the rest; in the focused window first, then the newest
	 */
	private static Point find(String text, boolean field)
	{
		long end = System.currentTimeMillis() + FIND_TIMEOUT;
		Point[] p = new Point[1];
		while (true) {
			try {
				SwingUtilities.invokeAndWait(() -> p[0] = findNow(text, field));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			if (p[0] != null)
				return p[0];
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("Robot found nothing showing \"" + text + "\"");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static Point findNow(String text, boolean field)
	{
		List<Window> windows = new ArrayList<>(Arrays.asList(Window.getWindows()));
		Collections.reverse(windows);
		Window focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
		if (windows.remove(focused))
			windows.add(0, focused);
		int colon = text.indexOf(':');
		String kind = colon > 0 && KINDS.contains(text.substring(0, colon)) ? text.substring(0, colon) : null;
		String shown = kind != null ? text.substring(colon + 1) : text;
		for (int pass = 0; pass < 3; pass++)
			for (Window w : windows) {
				Point p = w.isShowing() ? find(w, kind, shown, field, pass) : null;
				if (p != null)
					return p;
			}
		return null;
	}

	/** pass 0 looks into popups, 1 at buttons and menus, 2 at the rest */
	private static Point find(Component c, String kind, String text, boolean field, int pass)
	{
		if (!c.isShowing())
			return null;
		if ((kind == null || kind.equals(kind(c))) && (pass == 0 ? SwingUtilities.getAncestorOfClass(JPopupMenu.class, c) != null
				: (pass == 1) == c instanceof AbstractButton)) {
			Rectangle r = field ? fieldBounds(c, text) : bounds(c, text);
			if (r != null) {
				Point p = new Point(r.x + r.width / 2, r.y + r.height / 2);
				SwingUtilities.convertPointToScreen(p, c);
				return p;
			}
		}
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				Point p = find(k, kind, text, field, pass);
				if (p != null)
					return p;
			}
		return null;
	}

	private static String kind(Component c)
	{
		Class<?>[] types = { AbstractButton.class, JMenuItem.class, JLabel.class, JComboBox.class, JTabbedPane.class,
			JList.class, JTree.class };
		String kind = null;
		for (int i = 0; i < types.length; i++)
			if (types[i].isInstance(c))
				kind = KINDS.get(i);
		return kind;
	}

	/** @return where c shows text, in c's coordinates, or null */
	private static Rectangle bounds(Component c, String text)
	{
		Rectangle all = new Rectangle(c.getSize());
		if (c instanceof AbstractButton && text.equals(plain(((AbstractButton) c).getText())))
			return all;
		if (c instanceof JLabel && text.equals(plain(((JLabel) c).getText())))
			return all;
		if (c instanceof JComboBox && c.isEnabled()) {
			@SuppressWarnings("unchecked")
			JComboBox<Object> cb = (JComboBox<Object>) c;
			Object v = cb.getSelectedItem();
			if (text.equals(shown(cb.getRenderer().getListCellRendererComponent(new JList<>(), v, -1, false, false), v)))
				return all;
		}
		if (c instanceof JTabbedPane)
			for (int i = 0; i < ((JTabbedPane) c).getTabCount(); i++)
				if (text.equals(((JTabbedPane) c).getTitleAt(i)))
					return ((JTabbedPane) c).getBoundsAt(i);
		if (c instanceof JList) {
			@SuppressWarnings("unchecked")
			JList<Object> l = (JList<Object>) c;
			for (int i = 0; i < l.getModel().getSize(); i++) {
				Object v = l.getModel().getElementAt(i);
				if (text.equals(shown(l.getCellRenderer().getListCellRendererComponent(l, v, i, false, false), v))) {
					l.ensureIndexIsVisible(i);
					return l.getCellBounds(i, i);
				}
			}
		}
		if (c instanceof JTree) {
			JTree t = (JTree) c;
			for (int i = 0; i < t.getRowCount(); i++) {
				Object v = t.getPathForRow(i).getLastPathComponent();
				if (text.equals(shown(t.getCellRenderer().getTreeCellRendererComponent(t, v, false, false, false, i, false), v))) {
					t.scrollRowToVisible(i);
					return t.getRowBounds(i);
				}
			}
		}
		return null;
	}

	/** @return the bounds of the field that the label showing text names, or null */
	private static Rectangle fieldBounds(Component c, String text)
	{
		if (!(c instanceof JLabel) || !text.equals(plain(((JLabel) c).getText())))
			return null;
		Component f = ((JLabel) c).getLabelFor();
		if (f == null) {
			// the next component of the label's container
			Component[] ks = c.getParent().getComponents();
			int ix = Arrays.asList(ks).indexOf(c);
			f = ix + 1 < ks.length ? ks[ix + 1] : null;
		}
		return f == null ? null : SwingUtilities.convertRectangle(f.getParent(), f.getBounds(), c);
	}

	private static String shown(Component renderer, Object value)
	{
		return renderer instanceof JLabel ? plain(((JLabel) renderer).getText()) : String.valueOf(value);
	}

	private static String plain(String s)
	{
		return s == null ? null : s.replaceAll("<[^>]*>", "").trim();
	}
}
