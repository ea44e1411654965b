package eltabex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/** Answers the modal dialogs a job opens, as a user would, for the File and Edit job tests. */
final class JobsDialogs
{
	private JobsDialogs()
	{
	}

	/**
	 * Starts action on the event thread, then hands each modal dialog that opens in turn (from any
	 * thread) to the next answer, on the event thread; returns once the event thread is idle.
	 */
	@SafeVarargs
	static void answer(Runnable action, Consumer<Window>... answers) throws Exception
	{
		// Dialogs already open before the action are never answered, and seen keeps any one dialog
		// from being handed out twice.
		Set<Window> seen = new HashSet<>(Arrays.asList(Window.getWindows()));
		SwingUtilities.invokeLater(action);
		for (Consumer<Window> a : answers) {
			Window[] w = { null };
			waitFor(() -> {
				// Every new showing modal dialog met in a scan is marked seen, and the last one
				// met is the one this answer gets.
				for (Window c : Window.getWindows())
					if (c instanceof Dialog && ((Dialog) c).isModal() && c.isShowing() && seen.add(c))
						w[0] = c;
				return w[0] != null;
			});
			// Queued rather than run here, so this thread goes on to wait for the next dialog
			// while the answer's own modal call blocks the event thread.
			SwingUtilities.invokeLater(() -> a.accept(w[0]));
		}
		// Returns once everything queued before it, including the last answer, has run.
		SwingUtilities.invokeAndWait(() -> { });
	}

	static void waitFor(BooleanSupplier cond) throws InterruptedException
	{
		// Polls every 50 ms for at most 20 seconds; a condition that is already true returns
		// without sleeping.
		for (long end = System.currentTimeMillis() + 20000; !cond.getAsBoolean(); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
	}

	static Consumer<Window> choose(File f)
	{
		return w -> {
			JFileChooser fc = find(w, JFileChooser.class, c -> true);
			fc.setSelectedFile(f);
			fc.approveSelection();
		};
	}

	static Consumer<Window> press(String button)
	{
		return w -> {
			AbstractButton b = find(w, AbstractButton.class, k -> button.equals(k.getText()));
			if (b == null)
			{
				StringBuilder t = new StringBuilder();
				// The predicate never matches because append returns the builder, so every button
				// text is gathered, each followed by '|'.
				find(w, AbstractButton.class, k -> t.append(k.getText()).append('|') == null);
				collect(w, t);
				throw new AssertionError("no " + button + " in " + ((Dialog) w).getTitle() + t);
			}
			b.doClick();
		};
	}

	/** Adds the dialog's text (message, labels, table cells) to into, then presses button. */
	static Consumer<Window> note(StringBuilder into, String button)
	{
		return w -> {
			into.append(((Dialog) w).getTitle()).append('\n');
			collect(w, into);
			press(button).accept(w);
		};
	}

	private static void collect(Component c, StringBuilder into)
	{
		if (c instanceof JOptionPane)
			into.append(((JOptionPane) c).getMessage()).append('\n');
		if (c instanceof JLabel)
			into.append(((JLabel) c).getText()).append('\n');
		if (c instanceof JTable)
			for (int r = 0; r < ((JTable) c).getRowCount(); r++)
				for (int k = 0; k < ((JTable) c).getColumnCount(); k++)
					into.append(((JTable) c).getValueAt(r, k)).append('\n');
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				collect(k, into);
	}

	/**
	 * Depth-first with c itself tested first; returns the first match, or null if there is none. p
	 * is only tested on instances of cls.
	 */
	static <T> T find(Component c, Class<T> cls, Predicate<T> p)
	{
		if (cls.isInstance(c) && p.test(cls.cast(c)))
			return cls.cast(c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				T t = find(k, cls, p);
				if (t != null)
					return t;
			}
		return null;
	}
}
