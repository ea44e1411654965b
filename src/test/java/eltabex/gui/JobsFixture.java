package eltabex.gui;

import java.awt.Dialog;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSStringRenderer;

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

	/**
	 * Runs action on the event thread as a menu does; each modal dialog it opens in turn is handed
	 * to the next answer (on the event thread), which fills it and presses a button. Waits for the
	 * action to end.
	 */
	@SafeVarargs
	public static void answer(Runnable action, Consumer<Window>... answers) throws Exception
	{
		Set<Window> seen = new HashSet<>(Arrays.asList(Window.getWindows()));
		CompletableFuture<Void> done = new CompletableFuture<>();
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
			for (long end = System.currentTimeMillis() + 10000; w == null; Thread.sleep(50)) {
				if (System.currentTimeMillis() > end || done.isDone())
					throw new AssertionError("no dialog to answer", done.isDone() ? null : new Exception());
				for (Window c : Window.getWindows())
					if (c instanceof Dialog && c.isShowing() && ((Dialog) c).isModal() && seen.add(c))
						w = c;
			}
			Window dlg = w;
			SwingUtilities.invokeAndWait(() -> a.accept(dlg));
		}
		done.get(20, TimeUnit.SECONDS);
	}

	/** Code that a test runs on the event thread. */
	public interface Step
	{
		void run() throws Exception;
	}

	/** Runs step on the event thread, as Swing code runs in the program, and waits for it. */
	public static void edt(Step step) throws Exception
	{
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
		if (objs.length == 0)
			FDS.newRenderer(mod).renderAllObjects(out, new HashMap<>());
		else
			FDS.newRenderer(mod).renderObjects(out, Arrays.asList(objs), new HashMap<>());
		return out.toString();
	}
}
