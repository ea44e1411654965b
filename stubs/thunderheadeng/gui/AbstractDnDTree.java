/* Stand-in for the thunderheadeng Swing toolkit: a tree whose nodes can be dragged within it. */
package thunderheadeng.gui;

import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Arrays;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import thunderheadeng.util.Pair;

/**
 * Tree over an {@link IDnDTreeModel} whose selected nodes can be dragged onto or between other
 * nodes of the same tree; the model decides what may be dropped where and does the drop.
 */
public abstract class AbstractDnDTree extends JTree
{
	private static final DataFlavor PACKET = new DataFlavor(IDnDTreeModel.IDragPacket.class, "tree nodes");

	private boolean d_selectNodeOnCollapse = true;

	public AbstractDnDTree(IDnDTreeModel model)
	{
		super(model);
		setDragEnabled(true);
		setDropMode(DropMode.ON_OR_INSERT);
		setTransferHandler(new Handler());
	}

	/** Whether collapsing a node whose descendants are selected selects the node. */
	public void setSelectNodeOnCollapse(boolean select)
	{
		d_selectNodeOnCollapse = select;
	}

	@Override
	protected boolean removeDescendantSelectedPaths(TreePath path, boolean includePath)
	{
		return super.removeDescendantSelectedPaths(path, includePath) && d_selectNodeOnCollapse;
	}

	/**
	 * The path of the row at y, wherever x lies across it, and whether (x, y) is on the node's own
	 * bounds; null when no row is at y.
	 */
	public Pair<TreePath, Boolean> getExtendedPathForLocationEx(int x, int y)
	{
		int row = getClosestRowForLocation(x, y);
		Rectangle r = row < 0 ? null : getRowBounds(row);
		if (r == null || y < r.y || y >= r.y + r.height)
			return null;
		return new Pair<>(getPathForRow(row), r.contains(x, y));
	}

	private IDnDTreeModel model()
	{
		return (IDnDTreeModel) getModel();
	}

	private class Handler extends TransferHandler
	{
		@Override
		public int getSourceActions(JComponent c)
		{
			return MOVE;
		}

		@Override
		protected Transferable createTransferable(JComponent c)
		{
			TreePath[] paths = getSelectionPaths();
			if (paths == null)
				return null;
			IDnDTreeModel.IDragPacket packet = model().preparePacket(Arrays.asList(paths));
			return new Transferable() {
				public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { PACKET }; }
				public boolean isDataFlavorSupported(DataFlavor f) { return PACKET.equals(f); }
				public Object getTransferData(DataFlavor f) { return packet; }
			};
		}

		@Override
		public boolean canImport(TransferSupport s)
		{
			if (!s.isDrop() || !s.isDataFlavorSupported(PACKET))
				return false;
			JTree.DropLocation loc = (JTree.DropLocation) s.getDropLocation();
			if (loc.getPath() == null)
				return false;
			Object target = loc.getPath().getLastPathComponent();
			if (loc.getChildIndex() < 0 && model().isLeaf(target) && !model().isLeafDroppable(target))
				return false;
			try {
				return model().canDrop((IDnDTreeModel.IDragPacket) s.getTransferable().getTransferData(PACKET), target);
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public boolean importData(TransferSupport s)
		{
			if (!canImport(s))
				return false;
			JTree.DropLocation loc = (JTree.DropLocation) s.getDropLocation();
			Object target = loc.getPath().getLastPathComponent();
			try {
				IDnDTreeModel.IDragPacket packet = (IDnDTreeModel.IDragPacket) s.getTransferable().getTransferData(PACKET);
				if (loc.getChildIndex() < 0)
					model().drop(packet, target);
				else
					model().drop(packet, target, loc.getChildIndex());
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}
}
