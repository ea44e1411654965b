package eltabex.treeview;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import eltabex.PyroMod;

import thunderheadeng.util.Events;

/**
 * Keeps the selection of the tree and the selection of the model the same: a selection made in
 * the tree selects the objects in the model, and a change of the model's selection (or a rebuild
 * of the tree) selects their nodes. While locked, tree selection events are not passed on.
 */
public class PyroTreeSelectionHandler implements TreeSelectionListener
{
	private final PyroMod d_mediator;
	private final TreeSelectionModel d_selModel;
	private final PyroTreeModel d_model;
	/**
	 * Set while one side pushes its selection to the other, so the echo back is dropped.
	 */
	private boolean d_locked;

	public PyroTreeSelectionHandler(PyroMod mediator, TreeSelectionModel selModel, PyroTreeModel model)
	{
		d_mediator = mediator;
		d_selModel = selModel;
		d_model = model;
		selModel.addTreeSelectionListener(this);
	}

	/** @return false when already locked, so nested updates can be told apart */
	public boolean lock()
	{
		// Not counted: a nested call gets false and must neither work nor unlock.
		if (d_locked)
			return false;
		d_locked = true;
		return true;
	}

	public void unlock()
	{
		d_locked = false;
	}

	/** Called before the tree model follows the events; nothing needs keeping, as update reads the model. */
	public void preUpdate(Events e)
	{
	}

	/** Selects the nodes of the objects the model has selected. */
	public void update(Events e)
	{
		// setSelectionPaths below fires valueChanged, which sees the lock and does not write back
		// to the model.
		if (!lock())
			return;
		try
		{
			List<TreePath> paths = new ArrayList<TreePath>();
			for (Object o : d_mediator.getSelectionModel().getSelection())
			{
				TreePath p = d_model.pathForObject(o);
				// Objects with no node in the tree are left out.
				if (p != null)
					paths.add(p);
			}
			// An empty list clears the tree's selection.
			d_selModel.setSelectionPaths(paths.toArray(new TreePath[paths.size()]));
		}
		finally
		{
			unlock();
		}
	}

	@Override
	public void valueChanged(TreeSelectionEvent e)
	{
		// While update runs this is its echo, and is dropped.
		if (!lock())
			return;
		try
		{
			List<Object> objs = new ArrayList<Object>();
			TreePath[] paths = d_selModel.getSelectionPaths();
			// Swing returns null when nothing is selected; the model's selection is then cleared.
			if (paths != null)
				for (TreePath p : paths)
					objs.add(p.getLastPathComponent());
			d_mediator.getSelectionModel().setSelection(objs);
		}
		finally
		{
			// In finally, so an exception cannot leave the handler locked for good.
			unlock();
		}
	}
}
