/*
 * Renders each tree node as this label, filled in from the node's entry point (text, tooltip,
 * font, icons, enabled state). The static decorateLabel can decorate any JLabel the same way.
 */
package eltabex.treeview;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import eltabex.PyroMod;

public class PyroTreeCellRenderer extends DefaultTreeCellRenderer {
	private final PyroTreeView d_treeView;
	private final PyroMod d_mediator;
	
	public PyroTreeCellRenderer(PyroTreeView tree, PyroMod mediator) {
		d_treeView = tree;
		d_mediator = mediator;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// Passing an empty string instead of value keeps the base class from putting value's
		// toString on the label; decorateLabel sets the real text just after.
		super.getTreeCellRendererComponent(tree, "", sel, expanded, leaf, row, hasFocus);
		
		decorateLabel(d_mediator, this, value);
		
		return this;
	}

	
	
	
	// --- Static helper ---
	public static void decorateLabel(final PyroMod mediator, final JLabel table, Object instance) {
		TVEntryPoint ep = TVEntryPoints.ep(instance);

		table.setText(ep.getDisplayName(instance));

		
		String tooltip = ep.getTooltip(instance);
		// An empty tooltip becomes null, which removes the tooltip instead of showing an empty
		// one.
		if (!tooltip.isEmpty()) {
			table.setToolTipText(tooltip);
		} else {
			table.setToolTipText(null);
		}

		
		table.setFont(ep.getFont(mediator, instance));
		
		Icon[] res = ep.getIcons(mediator, instance);			
		table.setIcon(res[0]);
		table.setDisabledIcon(res[1]);
		
		
		// Non-short-circuit & calls both isEnabled and isVisible; the label is enabled only when
		// both return true.
		table.setEnabled(true 
				& ep.isEnabled(mediator, instance)
				& ep.isVisible(mediator, instance));
	}
}
