package eltabex.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Answers the modal dialogs that a job pops up, from a thread of its own, in the order they come:
 * each answer is the text of the button to press or a Consumer that handles the dialog; with no
 * answer left a dialog is closed. The title and text of every dialog are kept.
 */
public final class DialogDriver implements AutoCloseable
{
	private final Deque<Object> d_answers;
	private final List<String> d_texts = new CopyOnWriteArrayList<>();
	/**
	 * Compared by identity and shared by the driver thread and the caller.
	 */
	private final Set<Window> d_handled = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
	/**
	 * A daemon thread, so a driver left running does not keep the JVM alive.
	 */
	private final Thread d_thread = new Thread(this::run, "DialogDriver");
	/**
	 * Volatile so the driver thread sees the stop set by close.
	 */
	private volatile boolean d_stop;

	public DialogDriver(Object... answers)
	{
		// A concurrent deque, since the driver thread polls it while the caller checks it.
		d_answers = new ConcurrentLinkedDeque<>(Arrays.asList(answers));
		d_thread.setDaemon(true);
		d_thread.start();
	}

	/** The title and text of each dialog seen so far, one string per dialog. */
	public List<String> texts()
	{
		return d_texts;
	}

	/**
	 * Chooses the item of the frame's menu as the user does, answering the dialogs it shows; returns
	 * their texts, separated by "----" lines.
	 */
	public static String menu(JFrame frame, String menu, String item, Object... answers) throws Exception
	{
		try (DialogDriver d = new DialogDriver(answers)) {
			// The driver thread is already running, so a modal dialog opened by the click is
			// answered while invokeAndWait blocks.
			SwingUtilities.invokeAndWait(() -> {
				JMenuBar bar = frame.getJMenuBar();
				for (int i = 0; i < bar.getMenuCount(); i++)
					if (bar.getMenu(i).getText().equals(menu))
						for (JMenuItem it : all(bar.getMenu(i).getPopupMenu(), JMenuItem.class))
							if (it.getText().equals(item) && !(it instanceof JMenu))
								it.doClick();
			});
			d.awaitAnswered();
			return String.join("\n----\n", d.texts());
		}
	}

	/** Waits (at most a minute) until every answer is used and no modal dialog shows. */
	public void awaitAnswered() throws InterruptedException
	{
		// 1200 waits of 50 ms make the minute; d_handled empties only as the driver loop drops
		// closed dialogs.
		for (int i = 0; i < 1200 && !(d_answers.isEmpty() && d_handled.isEmpty()); i++)
			Thread.sleep(50);
	}

	/** An answer that picks item in the dialog's combo box, then presses OK. */
	public static Consumer<Window> choose(String item)
	{
		return w -> {
			find(w, JComboBox.class).setSelectedItem(item);
			press(w, "OK");
		};
	}

	/** An answer to a file chooser: chooses f. */
	public static Consumer<Window> file(File f)
	{
		return w -> {
			JFileChooser fc = find(w, JFileChooser.class);
			fc.setSelectedFile(f);
			fc.approveSelection();
		};
	}

	/** Presses the button labelled text in the window. */
	public static void press(Container w, String text)
	{
		for (AbstractButton b : all(w, AbstractButton.class))
			if (text.equals(b.getText())) {
				b.doClick();
				return;
			}
		throw new IllegalArgumentException("no button " + text);
	}

	/** The first component of the given type under c. */
	public static <T> T find(Container c, Class<T> type)
	{
		List<T> l = all(c, type);
		return l.isEmpty() ? null : l.get(0);
	}

	public static <T> List<T> all(Container c, Class<T> type)
	{
		List<T> rv = new CopyOnWriteArrayList<>();
		collect(c, type, rv);
		return rv;
	}

	private static <T> void collect(Component c, Class<T> type, List<T> rv)
	{
		if (type.isInstance(c))
			rv.add(type.cast(c));
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				collect(k, type, rv);
	}

	private static String text(Dialog d)
	{
		// valueOf turns a null title into "null" instead of failing.
		StringBuilder b = new StringBuilder(String.valueOf(d.getTitle()));
		JOptionPane p = find(d, JOptionPane.class);
		// For an option pane only its message is kept, not its labels and text fields.
		if (p != null)
			return b.append('\n').append(p.getMessage()).toString();
		for (JLabel l : all(d, JLabel.class))
			b.append('\n').append(l.getText());
		for (JTextComponent t : all(d, JTextComponent.class))
			b.append('\n').append(t.getText());
		return b.toString();
	}

	private void run()
	{
		while (!d_stop) {
			// Forgetting closed windows lets d_handled empty and lets a window shown again be
			// answered again.
			d_handled.removeIf(w -> !w.isShowing());
			for (Window w : Window.getWindows()) {
				if (!(w instanceof Dialog) || !((Dialog) w).isModal()) {
					continue;
				}
				// add is false for a window already handled, so each showing is answered once.
				if (w.isShowing() && d_handled.add(w)) {
					// a JOptionPane clears its value when its "shown" event comes: answer after that
					pause(300);
					d_texts.add(text((Dialog) w));
					// poll gives null once the answers run out, and a null answer closes the
					// dialog.
					Object answer = d_answers.poll();
					// invokeLater, not invokeAndWait, so the driver keeps watching for dialogs the
					// answer opens.
					SwingUtilities.invokeLater(() -> answer(w, answer));
				}
			}
			pause(50);
		}
	}

	private static void pause(long ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@SuppressWarnings("unchecked")
	private static void answer(Window w, Object answer)
	{
		if (answer instanceof String)
			press(w, (String) answer);
		else if (answer != null)
			((Consumer<Window>) answer).accept(w);
		else
			w.setVisible(false);
	}

	@Override
	public void close()
	{
		d_stop = true;
		try {
			// Waits for the loop to see d_stop, at most about one pass of its pauses.
			d_thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
