/* Stand-in for the thunderheadeng Swing toolkit: a tree model whose nodes can be dragged and dropped. */
package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

/** Tree model that takes part in drag and drop in an {@link AbstractDnDTree}. */
public interface IDnDTreeModel extends javax.swing.tree.TreeModel
{
	/** What is being dragged. */
	interface IDragPacket
	{
		List<TreePath> getPaths();
	}

	/** A packet that holds the dragged paths. */
	class DefaultDragPacket implements IDragPacket
	{
		private final List<TreePath> d_paths;

		public DefaultDragPacket(List<TreePath> paths)
		{
			d_paths = new ArrayList<>(paths);
		}

		@Override
		public List<TreePath> getPaths()
		{
			return d_paths;
		}
	}

	IDragPacket preparePacket(List<? extends TreePath> draggedItems);

	boolean canDrop(IDragPacket packet, Object dropTarget);

	/** Drops the packet into dropTarget at child index dropIdx. */
	void drop(IDragPacket packet, Object dropTarget, int dropIdx);

	/** Drops the packet onto dropTarget. */
	void drop(IDragPacket packet, Object dropTarget);

	boolean isDragging();

	/** @return whether things can be dropped onto the leaf val */
	boolean isLeafDroppable(Object val);
}
