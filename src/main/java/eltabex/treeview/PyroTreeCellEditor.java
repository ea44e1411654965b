package eltabex.treeview;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;

import eltabex.PyroMod;
import eltabex.domain.INamed;

/**
 * Renames a node of the tree in place. Editing starts only from the rename action (F2 or the
 * context menu), never from clicks, and only on nodes that may be renamed; the text starts as the
 * object's name.
 */
public class PyroTreeCellEditor extends DefaultTreeCellEditor
{
	private final PyroMod d_mediator;

	public PyroTreeCellEditor(PyroMod mediator, PyroTreeView tree, PyroTreeCellRenderer renderer)
	{
		super(tree, renderer);
		d_mediator = mediator;
	}

	@Override
	public boolean isCellEditable(EventObject event)
	{
		// JTree's startEditingAtPath passes a null event; any mouse or key event is refused, so
		// clicks never start editing.
		if (event != null || tree.getSelectionCount() != 1)
			return false;
		Object obj = tree.getSelectionPath().getLastPathComponent();
		// The node's entry point decides whether this object may be renamed.
		return TVEntryPoints.ep(obj).canRename(d_mediator, obj);
	}

	@Override
	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded,
			boolean leaf, int row)
	{
		// The editor starts with the bare name rather than the node's toString; other values pass
		// unchanged.
		Object text = value instanceof INamed ? ((INamed) value).getName() : value;
		Component c = super.getTreeCellEditorComponent(tree, text, isSelected, expanded, leaf, row);
		// the node's own icon, as the renderer shows it
		PyroTreeCellRenderer.decorateLabel(d_mediator, (PyroTreeCellRenderer) renderer, value);
		editingIcon = renderer.getIcon();
		return c;
	}
}
