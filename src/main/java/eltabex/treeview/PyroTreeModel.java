/*
 * Adapts the domain objects to a Swing tree model whose root is the mediator. Child lists come
 * from each node's entry point and are cached per parent, by identity, in SortCache objects.
 * update(Events) first drops stale caches, then turns domain events into insert, structure-changed
 * and node-changed events for the registered listeners. Renaming, drag checks and drops are
 * delegated to entry points. A drop's task runs through the mediator's task manager.
 */
package eltabex.treeview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;

import thunderheadeng.gui.IDnDTreeModel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class PyroTreeModel implements IDnDTreeModel {
	/**
	 * Stores the last component of each dragged path, deduplicated by identity and kept in order.
	 * It also stores the common parent of those that are IPyroObjects, which canDrop passes to the
	 * target's entry point.
	 */
	public static class DragPacket extends IDnDTreeModel.DefaultDragPacket {
		public final Set<Object> objs;
		public final IPyroObject commonParent;
		
		public DragPacket(List<? extends TreePath> paths) {
			super((List) paths);
			this.objs = new LinkedIdentityHashSet<>(paths.size());
			for (TreePath path : paths) {
				objs.add(path.getLastPathComponent());
			}
			this.commonParent = Hierarchy.getCommonParent(theUtil.filter(objs, IPyroObject.class));
		}
	}
	
	private final PyroMod d_mediator;
	private final List<TreeModelListener> d_listeners;
	private boolean d_dragging;
	
	/**
	 * Keys are parent nodes, compared by identity. Entries are built lazily by getSortCache and
	 * discarded by update when that parent's children change.
	 */
	private Map<Object, SortCache> d_caches;

	
	
	
	public PyroTreeModel(PyroMod mediator) {
		d_mediator = mediator;
		d_listeners = new ArrayList<>();
		d_dragging = false;
		d_caches = new IdentityHashMap<Object, SortCache>();
	}
	
	public <T> TVEntryPoint<T> ep(T obj) {
		return TVEntryPoints.ep(obj);
	}
	
	public Object getRoot() {
		return d_mediator;
	}
	
	
	
	@Override
	public void addTreeModelListener(TreeModelListener l) {
		d_listeners.add(l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		d_listeners.remove(l);
	}

	
	private void invalidateCaches() {
		d_caches.clear();
	}
	
	private void invalidateChildCaches(Collection<?> objs) {
		// Only the listed parents lose their cache; the next child query rebuilds their lists from
		// the entry point.
		d_caches.keySet().removeAll(objs);
	}

	/**
	 * Returns null when the node has no entry point; getChildCount treats that as zero children.
	 */
	private SortCache getSortCache(Object obj) {
		SortCache cache = d_caches.get(obj);
		if (cache == null) {
			TVEntryPoint<Object> ep = ep(obj);
			if (ep != null) {
				cache = new SortCache(ep.getTreeviewChildren(d_mediator, obj));
				d_caches.put(obj, cache);
			}
		}
		
		return cache;
	}
	
	
	
	
	@Override
	public boolean isLeaf(Object node) {
		TVEntryPoint<Object> ep = ep(node);
		if (ep == null) return true;
		return ep.isLeaf(d_mediator, node);
	}

	@Override
	public int getChildCount(Object parent) {
		SortCache cache = getSortCache(parent);
		if (cache == null) return 0;
		return cache.size();
	}

	@Override
	public Object getChild(Object parent, int index) {
		SortCache cache = getSortCache(parent);
		// Assumes the parent has an entry point; the assert checks this only when assertions are
		// enabled.
		assert(cache != null);
		
		return cache.get(index);
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		SortCache cache = getSortCache(parent);
		assert(cache != null);
		
		return cache.indexOf(child);
	}

	
	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		Object obj = path.getLastPathComponent();
		// The edited value is cast to String and trimmed; a blank or whitespace-only name leaves
		// the object unchanged.
		String newName = ((String) newValue).trim();
		if (newName.isEmpty()) return;
		TVEntryPoint<Object> ep = ep(obj);
		if (ep != null && ep.canRename(d_mediator, obj)) {
			ep.setName(d_mediator, obj, newName);
		}
	}
	

	protected void fireTreeStructureChanged(TreeModelEvent te) {
		for (TreeModelListener l : d_listeners) {
			l.treeStructureChanged(te);
		}
	}

	protected void fireTreeNodesChanged(TreeModelEvent te) {
		for (TreeModelListener l : d_listeners) {
			l.treeNodesChanged(te);
		}
	}

	protected void fireTreeNodesInserted(TreeModelEvent te) {
		for (TreeModelListener l : d_listeners) {
			l.treeNodesInserted(te);
		}
	}
	
	protected void fireTreeNodesRemoved(TreeModelEvent te) {
		for (TreeModelListener l : d_listeners) {
			l.treeNodesRemoved(te);
		}
	}
	
	
	
	/**
	 * Collects the object and its ancestors through parentForObject, then reverses them into
	 * root-first order. For example, C with parent B, whose parent is the root, gives the path
	 * [root, B, C]. Returns null if the object is hidden or its chain does not end at the root.
	 */
	public TreePath pathForObject(Object obj) {
		if (obj == null) return null;	// No object, no path
		
		if (obj == getRoot()) return new TreePath(obj);	// Root node has custom case
		
		TVEntryPoint<Object> ref = TVEntryPoints.ep(obj);
		if (!ref.showInTree(d_mediator, obj)) return null; // Obj is not in tree
		
		List<Object> objects = new ArrayList<>();
		for (Object cur = obj; cur != null; cur = parentForObject(cur)) {
			objects.add(cur);
		}
		
		if (objects.isEmpty() || objects.get(objects.size() - 1) != getRoot()) {
			System.err.println("returning null tree path for: " + obj.getClass().getName());
			return null;
		}
		
		Object[] path = new Object[objects.size()];
		// Reverses the list: with three objects, i=2 fills path[0] and i=0 fills path[2].
		for (int i = objects.size() - 1; i >= 0; --i) {
			path[objects.size() - i - 1] = objects.get(i);
		}
		
		return new TreePath(path);
	}
	
	public Object parentForObject(Object obj) {
		TVEntryPoint<Object> ep = ep(obj);
		return ep.getTreeviewParent(d_mediator, obj);
	}
	
	
	private enum SortMethod {
		NONE,	// No sorting necessary
		ASCENDING,	// Sort based on index in tree-view
		DESCENDING; // Inverse sort based on index
	}
	
	/**
	 * Caches are cleared before any event is fired, so the child indices computed here and by
	 * listeners reflect the new structure. A whole-model change clears every cache; otherwise only
	 * parents with added, removed or changed children are cleared.
	 */
	public void update(Events evt) {
		if (evt.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED)) {
			invalidateCaches();
		} else {
			invalidateChildCaches(evt.getEvents(IPyroObject.class).getChangedObjs(
					PyroMod.EVT_CHILDREN_ADDED,
					PyroMod.EVT_CHILDREN_REMOVED,
					PyroMod.EVT_CHILDREN_CHANGED
			));
		}

		Set<Object> nodeObjsChanged = new LinkedIdentityHashSet<Object>();
		Set<Object> nodeObjsUnchanged = new LinkedIdentityHashSet<Object>();
		Set<Object> nodeObjsAdded = new LinkedIdentityHashSet<Object>();

		boolean surfaceMgrChanged = false;
		
		{
			IEventRecord pyroObjEvents = evt.getEvents(IPyroObject.class);
			
			// Need to reload any structure that has changed.
			nodeObjsChanged.addAll(pyroObjEvents.getChangedObjs(
					PyroMod.EVT_CHILDREN_CHANGED,
					PyroMod.EVT_CHILDREN_REMOVED
					));
			
			// Parent changes are treated as inserts
			nodeObjsAdded.addAll(pyroObjEvents.getAddedObjs());
			// A reparented object is reported as inserted under its new parent.
			nodeObjsAdded.addAll(pyroObjEvents.getChangedObjs(
					PyroMod.EVT_PARENT_CHANGED
					));
			
			
			// Need to check for obj changes, other than selection and parent changes
			nodeObjsUnchanged.addAll(pyroObjEvents.getChangedNotOfType(
					PyroMod.EVT_SEL,
					PyroMod.EVT_PARENT_CHANGED
					));
			
			// Changes to SimParams.Misc update the surface manager node
			if (!evt.getAffectedChannels(SimParams.Misc.class).isEmpty()){
				surfaceMgrChanged = true;
			}
		}
		
		// Objects added:
		// fireTreeNodesInserted:
			
		for (TreeModelEvent mevt: toEvents(pruneToHighestParents(nodeObjsAdded), SortMethod.ASCENDING)) {
			fireTreeNodesInserted(mevt);
		}
		

		// Objects Deleted:
		// fire tree structure changed event:
		for (Object obj : pruneToHighestParents(nodeObjsChanged)) {
			TreePath path = pathForObject(obj);
			if (path != null) {
				fireTreeStructureChanged(new TreeModelEvent(this, path));
			}
		}
		
		// Objects modified:
		// fire tree node changed events:
			
		for (TreeModelEvent mevt: toEvents(nodeObjsUnchanged, SortMethod.NONE)) {
			fireTreeNodesChanged(mevt);
		}
		
		if (surfaceMgrChanged) {
			// A change on any SimParams.Misc channel refreshes the surface manager's node.
			fireTreeNodesChanged(new TreeModelEvent(this, pathForObject(d_mediator.getSurfaceMgr())) );
		}
	}
	
	
	/**
	 * Keeps only objects with no ancestor in the same set. For example, {A, B child of A, C}
	 * becomes {A, C}.
	 */
	private <E> Set<Object> pruneToHighestParents(Set<E> objs) {
		Set<Object> result = new LinkedIdentityHashSet<Object>(objs.size());
		
		for (E obj : objs) {
			if (!containsParent(objs, obj)) {
				result.add(obj);
			}
		}
		
		return result;
	}
	
	/**
	 * Climbs treeview parents and returns true at the first one found in the set. It stops at a
	 * null parent or at a node without an entry point.
	 */
	private boolean containsParent(Set<?> set, Object obj) {
		while (obj != null) {
			TVEntryPoint<Object> ref = ep(obj);
			
			if (ref == null) break;
			
			Object p = ref.getTreeviewParent(d_mediator, obj);
			
			if (p == null) break;
			if (set.contains(p)) return true;
			
			obj = p;
		}
		
		return false;
	}

	/**
	 * Groups objects by parent and skips parents that have no tree path. It drops children not
	 * shown in the tree, optionally sorts them by their current index, and builds one event per
	 * parent with matching index and child arrays. For example, children at indices 5 and 2,
	 * sorted ascending, give indices [2, 5].
	 */
	private <E> List<TreeModelEvent> toEvents(Collection<E> objs, final SortMethod sorting) {
		Predicate<Object> showInTree = new Predicate<Object>() {
			@Override
			public boolean test(Object t) {
				return ep(t).showInTree(d_mediator, t);
			}
		};
		
		
		Map<Object, List<E>> parChildMap = getParentChildMap(objs);

		List<TreeModelEvent> retVal = new ArrayList<>(parChildMap.size());
		
		for (Map.Entry<Object, List<E>> e : parChildMap.entrySet()) {
			final Object parent = e.getKey();
			List<E> children = e.getValue();
			
			TreePath tp = pathForObject(parent);
			
			if (tp == null) continue;
			
			
			Object[] arr = theUtil.filter(children, showInTree).toArray();

			
			if (sorting != SortMethod.NONE) {
				Arrays.sort(arr, new Comparator<Object>() { 
					@Override
					public int compare(Object arg0, Object arg1) {
						return 	sorting == SortMethod.ASCENDING ? 
									getIndexOfChild(parent, arg0) - getIndexOfChild(parent, arg1) : 
										getIndexOfChild(parent, arg1) - getIndexOfChild(parent, arg0);
					}
				});
			}
			
			int[] arr2 = new int[arr.length];
			
			for (int i = 0; i < arr.length; ++i) {
				arr2[i] = getIndexOfChild(parent, arr[i]);
			}

			retVal.add(new TreeModelEvent(this, tp, arr2, arr));
		}
		
		
		return retVal;
	}
	
	
	/**
	 * The linked identity map keeps parents in first-seen order; objects whose parent is null are
	 * left out.
	 */
	private <E> Map<Object, List<E>> getParentChildMap(Collection<E> objs) {
		Map<Object, List<E>> parChildMap = new LinkedIdentityHashMap<>();
		for (E e : objs) {
			Object parent = parentForObject(e);
			if (parent == null) continue;
			
			List<E> children = parChildMap.get(parent);
			if (children == null) {
				children = new ArrayList<>();
				parChildMap.put(parent, children);
			}
			
			children.add(e);
		}
		return parChildMap;
	}


	// --- Drag and Drop ---
	@Override
	public IDnDTreeModel.IDragPacket preparePacket(List<? extends TreePath> draggedItems) {
		return new DragPacket(draggedItems);
	}

	@Override
	public boolean canDrop(IDnDTreeModel.IDragPacket packet, Object dropTarget) {
		// A null drop target never accepts a drop.
		if (dropTarget == null) return false;
		DragPacket dp = (DragPacket) packet;
		TVEntryPoint<Object> ref = ep(dropTarget);
		
		return ref.canDrop(d_mediator, dropTarget, dp.objs, dp.commonParent);
	}

	@Override
	public void drop(IDnDTreeModel.IDragPacket packet, Object dropTarget, int dropIdx) {
		DragPacket dp = (DragPacket) packet;
		TVEntryPoint<Object> ref = ep(dropTarget);

		Task t = ref.drop(d_mediator, dropTarget, dropIdx, dp.objs);
		// The drop is carried out as a task on the task manager, labelled with the localized
		// "Reorder Objects".
		d_mediator.getTaskManager().exec(t, Intl.intl("Reorder Objects"));
	}

	@Override
	public void drop(IDnDTreeModel.IDragPacket packet, Object dropTarget) {
		// Without an explicit index, the drop inserts at position 0.
		drop(packet, dropTarget, 0);
	}
	
	
	/**
	 * The model only stores this flag for isDragging; it is set by callers.
	 */
	public void setDragging(boolean val) {
		d_dragging = val;
	}
	
	@Override
	public boolean isDragging() {
		return d_dragging;
	}

	@Override
	public boolean isLeafDroppable(Object val) {
		return ep(val).isDroppable(d_mediator, val);
	}
}
