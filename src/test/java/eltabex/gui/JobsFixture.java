package eltabex.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSStringRenderer;
import thunderheadeng.gui.guiDialog;

/** Shared by the job tests: reaches a dialog's private fields, answers modal dialogs, renders FDS text. */
public final class JobsFixture
{
	private JobsFixture()
	{
	}

	/** The value of the named field of o, declared in o's class or a superclass. */
	@SuppressWarnings("unchecked")
	public static <T> T get(Object o, String name)
	{
		// getDeclaredField sees only one class, so the superclasses are searched in turn.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** Types text into the text field held in the named field of owner. */
	public static void type(Object owner, String field, String text)
	{
		((JTextComponent) get(owner, field)).setText(text);
	}

	/** Presses the OK button of a standard dialog. */
	public static void ok(Window dlg)
	{
		((guiDialog) dlg).getButton(1).doClick();
	}

	/** The first component of the given type inside c (depth first), or null. */
	public static <T> T find(Container c, Class<T> type, Predicate<T> test)
	{
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && test.test(type.cast(k)))
				return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type, test);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** Presses the button labelled text inside c. */
	public static void press(Container c, String text)
	{
		find(c, AbstractButton.class, b -> text.equals(b.getText())).doClick();
	}

	/**
	 * Runs action on the event thread as a menu does; each modal dialog it opens in turn is handed
	 * to the next answer (on the event thread), which fills it and presses a button. An answer may
	 * open a further dialog, which the next answer gets. Waits for the action to end.
	 */
	@SafeVarargs
	public static void answer(Runnable action, Consumer<Window>... answers) throws Exception
	{
		// Windows open before the action are marked seen and are never taken as its dialogs.
		Set<Window> seen = new HashSet<>(Arrays.asList(Window.getWindows()));
		CompletableFuture<Void> done = new CompletableFuture<>();
		List<Throwable> errors = new CopyOnWriteArrayList<>();
		SwingUtilities.invokeLater(() -> {
			try {
				action.run();
				done.complete(null);
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		for (Consumer<Window> a : answers) {
			Window w = null;
			// Waits up to 10 s per dialog and stops early once the action ends or an answer has
			// failed.
			for (long end = System.currentTimeMillis() + 10000; w == null; Thread.sleep(50)) {
				if (System.currentTimeMillis() > end || done.isDone() || !errors.isEmpty())
					break;
				for (Window c : Window.getWindows())
					if (c instanceof Dialog && c.isShowing() && ((Dialog) c).isModal() && seen.add(c))
						w = c;
			}
			if (w == null) {
				errors.add(new AssertionError("no dialog to answer"));
				break;
			}
			Window dlg = w;
			// invokeLater lets this loop go on to a dialog that the answer itself opens.
			SwingUtilities.invokeLater(() -> {
				try {
					a.accept(dlg);
				} catch (Throwable t) {
					errors.add(t);
					// Disposing a dialog whose answer failed lets the action blocked on it return.
					dlg.dispose();
				}
			});
		}
		try {
			// 20 s for the whole action after the last answer is handed out.
			done.get(20, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// The action's own failure is reported ahead of failures of the answers.
			errors.add(0, e.getCause());
		} catch (TimeoutException e) {
			// report and close what the action waits for
			StringBuilder open = new StringBuilder("still open:");
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing()) {
					JOptionPane p = find(w, JOptionPane.class, x -> true);
					open.append(" [").append(((Dialog) w).getTitle()).append(p != null ? ": " + p.getMessage() : "").append(']');
					// Disposing the open dialogs lets the blocked action finish after the test
					// fails.
					SwingUtilities.invokeLater(w::dispose);
				}
			errors.add(0, new AssertionError(open));
		}
		if (errors.isEmpty())
			return;
		if (errors.get(0) instanceof Error)
			throw (Error) errors.get(0);
		throw (Exception) errors.get(0);
	}

	/** Code that a test runs on the event thread. */
	public interface Step
	{
		void run() throws Exception;
	}

	/** Runs step on the event thread, as Swing code runs in the program, and waits for it. */
	public static void edt(Step step) throws Exception
	{
		// An array, so the lambda can hand the failure back to this thread.
		Throwable[] err = new Throwable[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				step.run();
			} catch (Throwable t) {
				err[0] = t;
			}
		});
		if (err[0] instanceof Error)
			throw (Error) err[0];
		if (err[0] != null)
			throw (Exception) err[0];
	}

	/** The FDS input text the export writes for mod, or for the given records of mod (and what they use). */
	public static String fds(PyroMod mod, IPyroObject... objs)
	{
		FDSStringRenderer out = new FDSStringRenderer(new FDSRenderProps());
		// With no objects given, the whole model is rendered.
		if (objs.length == 0)
			FDS.newRenderer(mod).renderAllObjects(out, new HashMap<>());
		else
			FDS.newRenderer(mod).renderObjects(out, Arrays.asList(objs), new HashMap<>());
		return out.toString();
	}
}
