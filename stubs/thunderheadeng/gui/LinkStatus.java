/* Stand-in for the thunderheadeng Swing toolkit: enabling components from a toggle button. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * Keeps components enabled only while a toggle button (check box, radio button) is selected.
 * Containers are enabled or disabled with everything inside them (a {@link guiPanel} does this
 * itself); links inside a container that is enabled again are applied anew.
 */
public final class LinkStatus
{
	private static final String UPDATE = "LinkStatus.update";

	private LinkStatus()
	{
	}

	public static void link(AbstractButton btn, Component... comps)
	{
		link(btn, false, comps);
	}

	/** @param invert enable the components while the button is not selected */
	public static void link(AbstractButton btn, boolean invert, Component... comps)
	{
		install(btn, () -> apply(btn.isSelected() != invert, comps));
	}

	/** Like {@link #link(AbstractButton, Component...)}, but the components also follow the button's own enabled state. */
	public static void link2(AbstractButton btn, Component... comps)
	{
		install(btn, () -> apply(btn.isSelected() && btn.isEnabled(), comps));
		btn.addPropertyChangeListener("enabled", e -> apply(btn.isSelected() && btn.isEnabled(), comps));
	}

	@SuppressWarnings("unchecked")
	private static void install(AbstractButton btn, Runnable update)
	{
		List<Runnable> updates = (List<Runnable>) btn.getClientProperty(UPDATE);
		if (updates == null)
			btn.putClientProperty(UPDATE, updates = new ArrayList<>());
		updates.add(update);
		btn.addItemListener(e -> update.run());
		update.run();
	}

	@SuppressWarnings("unchecked")
	static void apply(boolean enabled, Component... comps)
	{
		List<Runnable> inner = new ArrayList<>();
		setEnabled(enabled, comps, inner);
		for (Runnable r : inner)
			r.run();
	}

	@SuppressWarnings("unchecked")
	private static void setEnabled(boolean enabled, Component[] comps, List<Runnable> inner)
	{
		for (Component c : comps) {
			c.setEnabled(enabled);
			if (enabled && c instanceof JComponent && ((JComponent) c).getClientProperty(UPDATE) != null)
				inner.addAll((List<Runnable>) ((JComponent) c).getClientProperty(UPDATE));
			// a guiPanel passes it on to its own fields
			if (c instanceof Container && !(c instanceof AbstractButton) && !(c instanceof guiPanel))
				setEnabled(enabled, ((Container) c).getComponents(), inner);
		}
	}
}
