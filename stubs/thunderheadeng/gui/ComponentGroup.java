/* Stand-in for the thunderheadeng Swing toolkit: components shown, hidden and enabled together. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Components that are shown, hidden, enabled and disabled together. */
public class ComponentGroup
{
	private final List<Component> d_comps = new ArrayList<>();

	public ComponentGroup(Component... comps)
	{
		d_comps.addAll(Arrays.asList(comps));
	}

	public void add(Component c)
	{
		d_comps.add(c);
	}

	public void setVisible(boolean visible)
	{
		for (Component c : d_comps) {
			c.setVisible(visible);
			Container p = c.getParent();
			if (p != null)
				p.revalidate();
		}
	}

	public void setEnabled(boolean enabled)
	{
		for (Component c : d_comps)
			c.setEnabled(enabled);
	}
}
