package eltabex.gui;

import java.lang.reflect.Field;
import java.util.HashMap;

import eltabex.PyroMod;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSStringRenderer;

/** Shared by the job tests: reaches a dialog's private fields and renders a model's FDS text. */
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

	/** The FDS input text the export writes for mod. */
	public static String fds(PyroMod mod)
	{
		FDSStringRenderer out = new FDSStringRenderer(new FDSRenderProps());
		FDS.newRenderer(mod).renderAllObjects(out, new HashMap<>());
		return out.toString();
	}
}
