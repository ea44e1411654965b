/*
 * Shows the objects of a PyroMod as a Swing tree and keeps the tree in step with the mediator's
 * events. The constructor builds a PyroTreeModel over the mediator and installs the renderer,
 * editor, key bindings and mouse listeners. Its last step registers the view as an event observer.
 * Each Events batch then goes through update(), which runs the selection handler's preUpdate, the
 * model refresh, the expansion helper and the selection handler's update, in that order. The entry
 * point that ep() returns for an object supplies its children, parent and whether it can be
 * renamed.
 */
package eltabex.treeview;

import static eltabex.Intl.intl;
import static eltabex.treeview.TVEntryPoints.ep;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

import eltabex.PyroMod;
import eltabex.EltaBexSelectionModel;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Actions;

import thunderheadeng.gui.AbstractDnDTree;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.ContextMenuListener;
import thunderheadeng.gui.ContextMenuModel;
import thunderheadeng.gui.IDnDTreeModel;
import thunderheadeng.gui.guiAction;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

public class PyroTreeView extends AbstractDnDTree implements ContextMenuModel, IEventObserver {

    private final PyroMod                 d_mediator;
    private final PyroTreeModel           d_model;
    /**
     * Bound to the tree's selection model and to the model; update() runs the model refresh
     * between this handler's lock and unlock calls.
     */
    private final PyroTreeSelectionHandler d_selectionHandler;
    private final FriendlyExpansionHack   d_expansionHack;
    private final SelectionScroller       d_selScroll;

    /**
     * Each action is created on the first call of its button getter and then reused, so every
     * button returned for the same action shares its state.
     */
    private AutoExpandAction              d_autoExpandAction;
    private CollapseAllAction             d_collapseAllAction;
    private ExpandAllAction               d_expandAllAction;

    public PyroTreeView(PyroMod mediator) {
        // The model is built here from the mediator, so the cast on the next line always succeeds.
        super(new PyroTreeModel(mediator));
        d_model = (PyroTreeModel) getModel();
        d_mediator = mediator;

        // Set various JTree settings
        setExpandsSelectedPaths(false);
        // With the root hidden, the mediator's top-level children are the first rows, which
        // expandRootNodes() relies on.
        setRootVisible(false);
        setShowsRootHandles(true);
        setScrollsOnExpand(true);
        setLargeModel(true);
        // Collapsing a node above the selection leaves the selection where it is instead of moving
        // it to the collapsed node.
        setSelectNodeOnCollapse(false);

        // Set up renderer
        setCellRenderer(new PyroTreeCellRenderer(this, d_mediator));
        // A count of 0 stops double-clicks from toggling expansion, so a double-click only runs
        // MouseEditListener's default action.
        setToggleClickCount(0);

        // Set up editor
        setEditable(true);
        setCellEditor(new PyroTreeCellEditor(d_mediator, this, (PyroTreeCellRenderer) getCellRenderer()));

        // Set up other listeners
        d_selectionHandler = new PyroTreeSelectionHandler(d_mediator, getSelectionModel(), (PyroTreeModel) getModel());
        d_expansionHack = new FriendlyExpansionHack(this, mediator);
        // The scroller adds itself as a tree selection listener and starts disabled; creating the
        // auto-expand action enables it.
        d_selScroll = new SelectionScroller(this, d_model);

        this.addMouseListener(new MouseEditListener());
        this.addMouseListener(new SelectionRemovalListener());

        // Set up keystrokes
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "EditNode");
        getActionMap().put("EditNode", Actions.getEditNodeAction());

        // Bound for the whole focused window, so F2 renames even when the tree lacks focus. The
        // rename action is looked up at key-press time, and nothing happens unless exactly one
        // renameable node is selected.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "Rename");
        getActionMap().put("Rename", new guiAction("") {

            @Override
            public void actionPerformed(ActionEvent e) {
                Action a = getRenameAction();
                if (a != null) {
                    a.actionPerformed(e);
                }
            }

        });

        // The listener is given this view as its ContextMenuModel, whose getContextMenu builds the
        // menu for each click.
        this.addMouseListener(new ContextMenuListener(this));

        // Runs after the model and listeners are in place, so the top level starts open.
        expandRootNodes();

        // Disable the tree's own copy, paste and cut key bindings
        getInputMap().put((KeyStroke) Actions.getCopyAction().getValue(Action.ACCELERATOR_KEY), "none");
        getInputMap().put((KeyStroke) Actions.getPasteAction().getValue(Action.ACCELERATOR_KEY), "none");
        getInputMap().put((KeyStroke) Actions.getCutAction().getValue(Action.ACCELERATOR_KEY), "none");

        // JTree is not registered with the tooltip manager by default; without this line, per-node
        // tooltips never show.
        ToolTipManager.sharedInstance().registerComponent(this);
        d_mediator.getEvents().addObserver(this);
    }

    public JPopupMenu getContextMenu(MouseEvent evt) {
        // No menu is offered while the tree is disabled, and a click on empty space clears the
        // selection and gives no menu.
        if (!isEnabled()) return null;

        TreePath tp = getPathForLocation(evt.getX(), evt.getY());

        if (tp == null) {
            clearSelection();
            return null;
        }

        // Right-clicking an unselected row replaces the selection with that row. Right-clicking a
        // row that is already selected keeps the whole multi-selection, so the menu applies to all
        // of it.
        if (!isPathSelected(tp)) {
            setSelectionPath(tp);
        }

        TreePath[] tps = getSelectionModel().getSelectionPaths();
        // The menu is built for the node objects of all selected paths, not only for the clicked
        // one.
        Set<Object> objs = new LinkedIdentityHashSet<Object>();
        for (int i = 0; i < tps.length; i++) {
            objs.add(tps[i].getLastPathComponent());
        }

        return Actions.getContextMenu(objs);
    }

    public Action getRenameAction() {
        // Returns null unless exactly one row is selected.
        if (getSelectionCount() == 1) return getRenameAction(getSelectionPath());
        return null;
    }

    public Action getRenameAction(TreePath tp) {
        // The node's entry point decides whether it can be renamed; the returned action remembers
        // tp and starts in-place editing there.
        if (ep(tp.getLastPathComponent()).canRename(d_mediator, tp.getLastPathComponent())) return new BeginRenameAction(tp);
        return null;
    }

    /**
     * Expanding from the last top-level row upward keeps row indices valid, because expanding row
     * i only inserts rows below i. With 3 children, rows 2, 1 and 0 are expanded in turn. This
     * holds only while the top level is collapsed, as at construction and right after a structure
     * change fired from the root.
     */
    private void expandRootNodes() {
        Object root = getModel().getRoot();
        for (int i = getModel().getChildCount(root) - 1; i >= 0; --i)
            expandRow(i);
    }

    @Override
    public void update(Events e) {
        // Nothing is done when lock() returns false. Otherwise preUpdate and the final update run
        // unlocked, while the model refresh and the expansion changes run with the handler locked.
        if (!d_selectionHandler.lock()) return;

        d_selectionHandler.unlock();
        d_selectionHandler.preUpdate(e);
        d_selectionHandler.lock();

        d_model.update(e);

        // Runs after the model refresh, so the paths it looks up come from the refreshed model.
        d_expansionHack.update(e);

        d_selectionHandler.unlock();
        d_selectionHandler.update(e);
    }

    private boolean objectsParentIsSelected(Object o) {
        PyroTreeModel model = (PyroTreeModel) getModel();
        // Checks the mediator's selection, not the tree's; an object with no parent in the model
        // gives false.
        Object parent = model.parentForObject(o);

        if (parent != null) return d_mediator.getSelectionModel().isSelected(parent);

        return false;
    }

    /**
     * Returns a JToggleButton which can control the "auto-expand" action.
     *
     * @return <code>JToggleButton</code> that can control the auto-expand on
     *         selection
     */
    public JToggleButton getAutoExpandButton() {
        // Building the action switches selection tracking and selection scrolling on, so
        // auto-expand stays off until this getter is first called.
        if (d_autoExpandAction == null) d_autoExpandAction = new AutoExpandAction(this);
        return PyroGuiUtil.createToolbarToggleButton(d_autoExpandAction);
    }

    public JButton getCollapseAllButton() {
        if (d_collapseAllAction == null) d_collapseAllAction = new CollapseAllAction();
        return PyroGuiUtil.createToolbarButton(d_collapseAllAction);
    }

    public JButton getExpandAllButton() {
        if (d_expandAllAction == null) d_expandAllAction = new ExpandAllAction();
        return PyroGuiUtil.createToolbarButton(d_expandAllAction);
    }

    public int getMaxExpandedLevel() {
        int ret = 0;

        // Path counts include the hidden root: the expanded root alone gives 1, an expanded
        // top-level category 2, and an expanded node beneath it 3. The result is 0 when the
        // enumeration is empty.
        Enumeration<TreePath> i = getExpandedDescendants(d_model.pathForObject(d_mediator));
        while (i.hasMoreElements()) {
            TreePath tp = (TreePath) i.nextElement();
            int level = tp.getPathCount();
            if (level > ret) ret = level;
        }
        return ret;
    }

    /**
     * Recursively collapses the descendants of <code>obj</code> whose path
     * has at least two components.
     *
     * @param obj The object whose descendants (recursively) will be
     *            collapsed.
     */
    public void collapseAll(Object obj) {
        // A minimum of 2 lets everything below the hidden root collapse, top-level categories
        // included.
        collapseAll(obj, 2);
    }

    /**
     * Recursively collapses <code>obj</code> and its descendants whose path
     * has at least <code>minCollapse</code> components. The mediator itself
     * is never collapsed.
     *
     * @param obj         The object whose descendants (recursively) will be
     *                    collapsed.
     * @param minCollapse The minimum path length of a collapsed node.
     */
    public void collapseAll(Object obj, int minCollapse) {
        Collection<?> subs = ep(obj).getTreeviewChildren(d_mediator, obj);
        // Nodes without treeview children are never collapsed themselves.
        if (subs.isEmpty()) return;

        // Children are collapsed before their parent. If the parent were collapsed first, the
        // JTree would still remember the descendants as expanded, and they would reappear open on
        // the next expand.
        for (Iterator<?> i = subs.iterator(); i.hasNext();) {
            collapseAll(i.next(), minCollapse);
        }

        if (obj != d_mediator) {
            TreePath tp = d_model.pathForObject(obj);
            // Nodes not in the model, or shallower than minCollapse, stay as they are. With
            // minCollapse 3, the top-level categories (path count 2) stay open.
            if (tp == null || tp.getPathCount() < minCollapse) return;
            collapsePath(tp);
        }
    }

    /**
     * Recursively expands <code>obj</code> and all of its descendants that
     * have treeview children.
     *
     * @param obj The object whose descendants (recursively) will be
     *            expanded.
     */
    public void expandAll(Object obj) {
        expandAll(obj, Integer.MAX_VALUE);
    }

    /**
     * Recursively expands <code>obj</code> and its descendants that have
     * treeview children and whose path has at most <code>maxExpand</code>
     * components.
     *
     * @param obj       The object whose descendants (recursively) will be
     *                  expanded.
     * @param maxExpand The maximum path length of an expanded node.
     */
    public void expandAll(Object obj, int maxExpand) {
        TVEntryPoint root = ep(obj);
        // An object without an entry point ends the walk.
        if (root == null) return;

        Collection<?> subs = root.getTreeviewChildren(d_mediator, obj);
        if (subs.isEmpty()) return;

        TreePath tp = d_model.pathForObject(obj);
        // Expansion goes parent first, and a node deeper than maxExpand ends its branch. With
        // maxExpand 2, the root (1) and the top-level categories (2) open, while their children
        // (3) stay closed.
        if (tp == null || tp.getPathCount() > maxExpand) return;

        expandPath(tp);
        for (Iterator i = subs.iterator(); i.hasNext();)
            expandAll(i.next(), maxExpand);
    }

    private static class AutoExpandAction extends BooleanAction {

        private PyroTreeView d_tv;

        public static final Icon ICON = PyroGuiUtil.loadTeciIcon("Refresh16.gif");

        public AutoExpandAction(PyroTreeView tv) {
            super(intl("Auto Expand Selection"), true, ICON);

            d_tv = tv;
            d_tv.d_expansionHack.setEnableSelectionTracking(true);
            d_tv.d_selScroll.setEnabled(true);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The new state is read from the expansion helper, not from the action's own value,
            // and the scroller is set to match, so both flags stay in step.
            boolean s = !d_tv.d_expansionHack.isEnabledSelectionTracking();
            d_tv.d_expansionHack.setEnableSelectionTracking(s);
            d_tv.d_selScroll.setEnabled(s);
            if (s) {
                // Scroll to all currently selected nodes
                Iterator<?> i = d_tv.d_mediator.getSelectionModel().getSelection().iterator();
                while (i.hasNext()) {
                    TreePath tp = d_tv.d_model.pathForObject(i.next());
                    if (tp != null) d_tv.scrollPathToVisible(tp);
                }
            }
        }
    }

    private class ExpandAllAction extends AbstractAction {

        public ExpandAllAction() {
            super(intl("Expand"), ((BasicTreeUI) getUI()).getCollapsedIcon());
        }

        public void actionPerformed(ActionEvent e) {
            expandAll(d_mediator, getMaxExpand());
        }

        private int getMaxExpand() {
            // When nothing is open below the root (maximum level under 2), a click opens only the
            // top-level categories. Once anything is open, the next click opens the whole tree.
            return getMaxExpandedLevel() < 2 ? 2 : Integer.MAX_VALUE;
        }

    }

    private class CollapseAllAction extends AbstractAction {
        public CollapseAllAction() {
            super(intl("Collapse"), ((BasicTreeUI) getUI()).getExpandedIcon());
        }

        public void actionPerformed(ActionEvent e) {
            collapseAll(d_mediator, getMinCollapse());
        }

        private int getMinCollapse() {
            // When nodes deeper than level 2 are open, only levels 3 and below collapse, keeping
            // the categories open. A second click then collapses the categories too.
            return getMaxExpandedLevel() > 2 ? 3 : 2;
        }
    }

    /**
     * Orders related paths: in forward mode an ancestor sorts before its descendants, in backward
     * mode after them. Unrelated paths compare as equal.
     */
    private class DescendentComp implements Comparator<TreePath> {

        private final boolean d_forward;

        public DescendentComp() {
            this(true);
        }

        public DescendentComp(boolean forward) {
            d_forward = forward;
        }

        public int compare(TreePath o1, TreePath o2) {
            if (o1.equals(o2)) return 0;

            int mult = d_forward ? 1 : -1;
            if (o2.isDescendant(o1)) return mult;
            if (o1.isDescendant(o2)) return -mult;

            return 0;
        }

    }

    private class BeginRenameAction extends guiAction {

        /**
         * Fixed at creation, so the action edits the path it was built for even if the selection
         * changes later.
         */
        private TreePath d_tp;

        private BeginRenameAction(TreePath tp) {
            super(intl("Rename"));
            d_tp = tp;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            startEditingAtPath(d_tp);
        }

    }

    private class MouseEditListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            TreePath tp = getPathForLocation(e.getX(), e.getY());
            // Only clicks on a row that is already selected count.
            if (tp == null || !getSelectionModel().isPathSelected(tp)) return;

            Rectangle bnds = getPathBounds(tp);
            if (!bnds.contains(e.getPoint())) return;

            // Only a left double-click runs the mediator's default action. It passes an
            // ActionEvent that carries the mouse event's source and id, with its paramString as
            // the command.
            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                ActionEvent e2 = new ActionEvent(e.getSource(), e.getID(), e.paramString());
                Action a = Actions.getDefaultAction(d_mediator);
                if (a != null) a.actionPerformed(e2);
            }
        }

    }

    private class SelectionRemovalListener extends MouseAdapter {

        public void mouseClicked(MouseEvent e) {
            Pair<TreePath, Boolean> p = getExtendedPathForLocationEx(e.getX(), e.getY());
            // A click where the tree reports no path clears the mediator's selection.
            if (p == null) {
                d_mediator.getSelectionModel().clearSelection();
            } else if (!p.v2
                    && e.getButton() == MouseEvent.BUTTON1
                    && !e.isControlDown()
                    && !e.isShiftDown()) {

                // A plain left click (no Ctrl or Shift) where the pair's v2 is false replaces the
                // selection with that single object. Ctrl and Shift clicks are left to the tree.
                // The clear and the select run between pauseUpdates and resumeUpdates on the
                // mediator.
                d_mediator.pauseUpdates();
                d_mediator.getSelectionModel().clearSelection();
                d_mediator.getSelectionModel().select(p.v1.getLastPathComponent());
                d_mediator.resumeUpdates();
            }
        }

    }

    private static class SelectionScroller implements TreeSelectionListener {

        private final JTree       d_tree;
        private final IDnDTreeModel d_model;
        private boolean           d_enabled;

        public SelectionScroller(JTree tree, IDnDTreeModel model) {
            d_tree = tree;
            d_model = model;
            d_tree.addTreeSelectionListener(this);
            d_enabled = false;
        }

        public void setEnabled(boolean b) {
            d_enabled = b;
        }

        public boolean isEnabled() {
            return d_enabled;
        }

        public void valueChanged(TreeSelectionEvent e) {
            // Scrolls only when enabled, a path was added and no drag is under way, so the view
            // does not jump during a drag.
            if (d_enabled && e.isAddedPath() && !d_model.isDragging()) {
                d_tree.scrollPathToVisible(e.getNewLeadSelectionPath());
            }
        }

    }

    /**
     * Listens for changes to the selection on the {@link PyroMod} and
     * expands the parents of added or selected objects if necessary.
     */
    private class FriendlyExpansionHack {

        private final PyroTreeView d_ptv;
        /**
         * Auto-expand starts off; AutoExpandAction switches it on and toggles it.
         */
        private boolean d_enableAutoExpand;

        public FriendlyExpansionHack(PyroTreeView ptv, PyroMod domain) {
            d_ptv = ptv;
            d_enableAutoExpand = false;
        }

        public void setEnableSelectionTracking(boolean b) {
            d_enableAutoExpand = b;
        }

        public boolean isEnabledSelectionTracking() {
            return d_enableAutoExpand;
        }

        public void update(Events e) {
            PyroTreeModel model = (PyroTreeModel) d_ptv.getModel();

            // collapse tree when model is modified
            if (e.getEvents(PyroMod.class).hasChangedObjs(PyroMod.EVT_MODEL_CHANGED)) {
                // A model-changed event resets the tree. A structure change fired from the root
                // path collapses everything, the top level is reopened, and auto-expansion is
                // skipped for this batch.
                TreePath path = model.pathForObject(model.getRoot());
                model.fireTreeStructureChanged(new TreeModelEvent(this, path));
                expandRootNodes();
                return;
            }

            // Everything below this point runs only while auto-expand is on.
            if (!d_enableAutoExpand) return;

            // Create a collection of objects to expand as we pass through
            // the loops
            Set<Object> expandObjs = new LinkedIdentityHashSet<Object>();

            // Newly added objects are not expanded as parents
            Set<?> dontExpandObjs = e.getEvents(Object.class, PyroMod.class).getAddedObjs();

            // First, we have added nodes
            for (Iterator<?> i = e.getAffectedChannels(Object.class, PyroMod.class).iterator(); i.hasNext();) {

                EventChannel chan = (EventChannel) i.next();
                Class cls = chan.getObjectType();
                TVEntryPoint root = ep(cls);

                // Channels whose object type has no entry point are skipped.
                if (root == null) continue;

                for (Iterator<?> j = chan.getAddedObjs().iterator(); j.hasNext();) {

                    Object parent = root.getTreeviewParent(d_mediator, j.next());
                    if (parent == null) continue;

                    // A parent added in the same batch is not expanded, so inserting a new
                    // container together with its children leaves that container closed.
                    if (dontExpandObjs.contains(parent)) continue;

                    expandObjs.add(parent);
                }

                // Expand the parents of newly selected objects whose
                // parent is not itself selected
                EltaBexSelectionModel sel = d_mediator.getSelectionModel();
                for (Iterator<?> j = chan.getChangedObjs(PyroMod.EVT_SEL).iterator(); j.hasNext();) {

                    Object obj = j.next();
                    // Only objects that are now selected count; deselection events are ignored.
                    if (!sel.isSelected(obj)) continue;

                    Object parent = root.getTreeviewParent(d_mediator, obj);
                    // A parent that is itself selected is not expanded for this child.
                    if (sel.isSelected(parent)) continue;

                    expandObjs.add(parent);
                }
            }

            // Now we can expand all relevant objects in the tree
            Iterator<?> i = expandObjs.iterator();
            while (i.hasNext()) {
                Object o = i.next();
                TreePath path = PyroTreeView.this.d_model.pathForObject(o);
                // expandPath also makes the parent's own ancestors viewable, so a deeply nested
                // selection becomes visible. Objects without a path are skipped.
                if (path != null) expandPath(path);
            }
        }

    }

}
