package eltabex.treeview;

import static eltabex.Intl.intl;
import static eltabex.treeview.TVEntryPoints.ep;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.tasks.SetNameTask;
import eltabex.util.Util;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Provides PyroTreeView with basic information about one or more
 * related classes.  <code>TVEntryPoint</code>s provide
 * categorization, icons, renaming, and drag-and-drop facilities.
 */
public class TVEntryPoint<T> {

    protected static final Font s_plain      = new Font("Sans Serif", Font.PLAIN, 11);
    protected static final Font s_bold       = new Font("Sans Serif", Font.BOLD, 11);
    protected static final Font s_italic     = new Font("Sans Serif", Font.ITALIC, 11);
    protected static final Font s_italicBold = s_italic.deriveFont(Font.BOLD);



    /**
     * Types registered with registerReferencedUpdateTypes(), plus cached
     * lookup results for their subclasses and for unregistered types.
     */
    private static final Map<Class, Boolean> s_refedTypesToUpdate = new HashMap<Class, Boolean>();


    private final ImageIcon d_icon;
    private final String    d_categoryName;

    /**
     * Registration should happen before any lookup: a FALSE already cached for a subclass is not
     * replaced when its superclass is registered later.
     */
    public static void registerReferencedUpdateTypes(Class<? extends IPyroObject>... clazzes) {
        for (Class clazz : clazzes) {
            s_refedTypesToUpdate.put(clazz, Boolean.TRUE);
        }
    }

    protected static boolean getDependentsNeedUpdate(Class k) {
        Boolean ret = s_refedTypesToUpdate.get(k);

        // Not cached yet: look for a registered superclass and cache the result
        if (ret == null) {
            // The superclass search runs over the same map, so a cached FALSE for some class can
            // be returned for its subclasses.
            Boolean b = (Boolean) theUtil.findObjectForClass(s_refedTypesToUpdate, k);
            if (b == null) {
                ret = Boolean.FALSE;
            } else {
                ret = b;
            }
            // Cached under k so the superclass search runs only once per class; the map is a plain
            // HashMap with no synchronization.
            s_refedTypesToUpdate.put(k, ret);
        }

        return ret.booleanValue();
    }

    /**
     * Constructor with category name.
     *
     * @param categoryName The category name
     */
    public TVEntryPoint(String categoryName) {
        this(null, categoryName);
    }

    /**
     * Constructor with icon and category name.
     *
     * @param icon The icon to be paired with this object type
     * @param categoryName The category name
     */
    public TVEntryPoint(ImageIcon icon, String categoryName) {
        d_icon = icon;
        d_categoryName = categoryName;
    }

    /**
     * Returns the category name of <code>this</code>
     *
     * @return <code>this</code>'s category name.
     */
    public String getCategoryName() {
        return d_categoryName;
    }

    /**
     * Returns the name of an entry of this type.
     *
     * @param  o The object being tested.
     * @return The name of <code>o</code> if it is {@link INamed},
     *   its <code>toString()</code> otherwise.
     */
    public String getName(T o) {
        if (o instanceof INamed) {
            return ((INamed) o).getName();
        } else {
            // A non-INamed null o throws NullPointerException here.
            return o.toString();
        }
    }

    /**
     * Returns the name used to display posObj in the treeview.  By
     * default this is the same as its name.
     *
     * @param posObj The object being displayed
     * @return The name of <code>posObj</code> formatted for display
     */
    public String getDisplayName(T posObj) {
        return getName(posObj);
    }

    /**
     * Returns the description for <code>o</code>, to be used as its tooltip.
     *
     * @param o The object being tested
     * @return the object's tooltip, an empty string by default
     */
    public String getTooltip(T o) {
        return "";
    }

    /**
     * Changes the name of the object by executing a rename task.  The
     * name is checked by validateName() first; an invalid name is
     * reported to the user.
     *
     * @param domain The PyroMod to which the object belongs
     * @param obj    The object being renamed
     * @param name   The new name
     * @see eltabex.util.Util#validateName
     */
    public void setName(PyroMod domain, T obj, String name) {
        if (obj instanceof INamed) {

            try {
                // validateName may return a changed name, and the task uses that returned name;
                // any exception it throws skips the task.
                name = Util.validateName(domain, (INamed) obj, name);
                SetNameTask task = new SetNameTask((INamed) obj, name);
                // Running the rename through the task manager makes it a named, undoable "Rename"
                // step.
                domain.getTaskManager().exec(task, intl("Rename"));
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(EltaBex.getApp().getActiveFrame(),
                        ex.getLocalizedMessage(),
                        intl("Invalid Name"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Returns true iff <code>obj</code> is an {@link IPyroObject} that
     * belongs to <code>dom</code>.
     *
     * @param dom The PyroMod to which the object belongs
     * @param obj The object being tested
     * @return true iff <code>obj</code> is part of <code>dom</code>
     */
    public boolean objectInModel(PyroMod dom, T obj) {
        if (!(obj instanceof IPyroObject)) {
            return false;
        }
        return ((IPyroObject) obj).getDomain() == dom;
    }

    /**
     * Returns the parent of <code>obj</code> as far as PyroTreeView is
     * concerned.
     *
     * @param domain The PyroMod to which the object belongs
     * @param obj    The object being tested
     * @return <code>obj</code>'s treeview parent, or <code>null</code> if it
     *   has none.
     */
    public Object getTreeviewParent(PyroMod domain, T obj) {
        if (obj instanceof IPyroObject) {
            return ((IPyroObject) obj).getParent();
        }
        return null;
    }

    /**
     * Returns true iff this entry can be renamed
     *
     * @param dom The PyroMod to which the object belongs
     * @param o The object being tested
     * @return true iff <code>o</code> is {@link INamed}
     */
    public boolean canRename(PyroMod dom, T o) {
        return o instanceof INamed;
    }

    /**
     * Returns the icons for this entry type
     *
     * @param dom The PyroMod to which the object belongs
     * @param o The object being tested
     * @return the icons describing o
     */
    public Icon[] getIcons(PyroMod dom, T o) {
        // The second slot is null by default; subclasses may fill it with an extra icon.
        return new Icon[]{ d_icon, null };
    }

    /**
     * Returns the default font used  for objects of this entry
     *
     * @return the font of the nodes of this entry type.
     */
    public Font getBaseFont(PyroMod domain, T o) {
        return s_plain;
    }

    /**
     * Returns the font to be used for 'o'; disabled objects are struck through.
     *
     * @param dom The PyroMod to which the object belongs
     * @param o The object being tested
     * @return the font of <code>o</code>
     */
    public Font getFont(PyroMod dom, T o) {
        Font ret = getBaseFont(dom, o);
        if (!isEnabled(dom, o)) {
            // The attributes are copied into a new map, so the shared static fonts are never
            // changed.
            Map map = new HashMap(ret.getAttributes());
            map.put(TextAttribute.STRIKETHROUGH,
                    TextAttribute.STRIKETHROUGH_ON);
            ret = ret.deriveFont(map);
        }
        return ret;
    }

    /**
     * Returns true iff <code>o</code> is visible
     *
     * @param dom The PyroMod to which the object belongs
     * @param o The object being tested
     * @return false iff <code>o</code> is an {@link IPyroGeomSrc} that is not visible
     */
    public boolean isVisible(PyroMod dom, T o) {
        if (o instanceof IPyroGeomSrc) {
            return ((IPyroGeomSrc) o).isVisible();
        }

        return true;
    }

    /**
     * Returns true iff <code>o</code> is enabled.
     *
     * @param dom The PyroMod to which the object belongs
     * @param o The object being tested
     * @return false iff <code>o</code> is an {@link IPyroObject} that is not enabled
     */
    public boolean isEnabled(PyroMod dom, T o) {
        if (o instanceof IPyroObject) {
            return ((IPyroObject) o).isEnabled();
        }

        return true;
    }

    /**
     * Returns true iff <code>o</code> is an {@link IPyroObject} without members
     *
     * @param dom The PyroMod to which the object belongs
     * @param o The object being tested
     * @return true iff <code>o</code> has no children
     */
    public boolean isLeaf(PyroMod dom, T o) {
        if (o instanceof IPyroObject) {
            return ((IPyroObject) o).getMembers().isEmpty();
        }

        return false;
    }

    /**
     * Returns the object to which child items may be pasted as a
     * child
     *
     * @param dom The PyroMod to which the object belongs
     * @param o The object being tested
     * @return the object to which pasted items should be added as a child
     */
    public Object getPasteLocation(PyroMod dom, T o) {
        return getCategoryRoot(dom, o);
    }

    /**
     * Returns true iff <code>obj</code> can be pasted into <code>o</code>
     *
     * @param dom The PyroMod to which the object belongs
     * @param o The object being tested
     * @param obj The object that might be pasted
     * @return true iff <code>obj</code> can be pasted into <code>o</code>
     */
    public boolean canPaste(PyroMod dom, T o, Object obj) {
        return false;
    }

    /**
     * Returns true iff <code>o</code> can be merged with other
     * objects of the same type
     *
     * @param dom The PyroMod to which the object belongs
     * @param o The object being tested
     * @return true iff <code>o</code> can be merged
     */
    public boolean canMerge(PyroMod dom, T o) {
        return false;
    }

    /**
     * Merges <code>o</code>; the default implementation returns
     * <code>null</code>.
     *
     * @param dom The PyroMod to which the object belongs
     * @param o The object being merged.
     * @return The merged object.
     */
    public T mergeToRoot(PyroMod dom, T o) {
        return null;
    }

    /**
     * Returns true iff objects of this type occlude those further back
     * in the static view
     *
     * @param domain The PyroMod to which the object belongs
     * @param o      The object being added to the static view
     * @return true iff objects of this type occlude those further back
     * in the static view
     */
    public boolean isOccluder(PyroMod domain, T o) {
        return true;
    }

    /**
     * Returns true iff drawing may snap to objects of this type.
     *
     * @param domain The PyroMod to which the object belongs
     * @param o      The object being added to the static view
     * @return true iff drawing may snap to <code>o</code>
     */
    public boolean isDrawingSnappable(PyroMod domain, T o) {
        return true;
    }

    /**
     * Returns true iff the chain of treeview parents of o reaches the
     * domain and o's ancestor directly below the domain is one of its
     * treeview children
     *
     * @param domain The PyroMod to which the object belongs
     * @param o The object being tested
     * @return true iff o is shown in the tree
     */
    public boolean showInTree(PyroMod domain, T o) {
        // Recurses up the parent chain. An object whose chain never reaches the domain, or that
        // has no parent, is not shown; each level uses the parent's own entry point.
        Object obj = o;
        Object parent = getTreeviewParent(domain, o);
        if (parent != null) {
            TVEntryPoint root = ep(parent);
            if (parent == domain) {
                // Being a child of the domain is not enough: the domain's entry point must list
                // the object among its treeview children.
                return root.getTreeviewChildren(domain, parent).contains(obj);
            } else {
                return root.showInTree(domain, parent);
            }
        }
        return false;
    }

    /**
     * Returns true if objects of this type may be referenced
     *
     * @param domain The PyroMod to which the object belongs
     * @param o The object being tested
     * @return <code>true</code> if this entry type may be referenced
     */
    public boolean mayBeReferenced(PyroMod domain, T o) {
        return true;
    }

    /**
     * Returns true iff the class of <code>o</code> (or a superclass) was
     * registered with registerReferencedUpdateTypes().
     *
     * @param dom The PyroMod to which the object belongs
     * @param o The object being tested
     * @return true iff this type may need to update others when it is modified
     */
    public boolean getDependentsMayNeedUpdate(PyroMod dom, T o) {
        // A null o is treated as not needing an update and never reaches the class lookup.
        return o == null ? false : getDependentsNeedUpdate(o.getClass());
    }

    /**
     * Returns the first member of the domain that is a container for <code>o</code>
     *
     * @param dom The PyroMod to which the object belongs
     * @param o The object being tested
     * @return the member of <code>dom</code> containing <code>o</code>, or <code>null</code>
     */
    public Object getCategoryRoot(PyroMod dom, T o) {
        // Returns the first matching member in the domain's iteration order; with the default
        // isContainer nothing matches and null is returned.
        for (Iterator i = dom.getMembers().iterator(); i.hasNext();) {
            Object cat = i.next();
            if (ep(cat).isContainer(dom, cat, o)) {
                return cat;
            }
        }
        return null;
    }

    /**
     * Returns the children that will be shown as children of
     * <code>o</code> in PyroTreeView
     *
     * @param dom The PyroMod to which the object belongs
     * @param o The object being tested
     * @return the objects of which <code>o</code> is the treeview parent.
     */
    public Collection<?> getTreeviewChildren(PyroMod dom, T o) {
        if (o instanceof IPyroObject) {
            return ((IPyroObject) o).getMembers();
        }
        // The shared immutable empty list; callers must not add to it.
        return Collections.EMPTY_LIST;
    }

    /**
     * Returns true iff <code>child</code> may be contained in <code>o</code>
     *
     * @param dom The PyroMod to which the object belongs
     * @param o The object being tested
     * @param child The object that might be contained in <code>o</code>
     * @return true iff <code>o</code> may contain <code>child</code>
     */
    public boolean isContainer(PyroMod dom, T o, Object child) {
        return false;
    }

    /**
     * Returns true iff <code>obj</code> may be deleted from <code>o</code>
     *
     * @param dom The PyroMod to which the object belongs
     * @param o The object being tested
     * @param obj The object that may be deleted
     * @return true iff <code>obj</code> can be removed from <code>o</code>
     */
    public boolean canDelete(PyroMod dom, T o, Object obj) {
        return false;
    }

    /**
     * Returns true if the index of <code>obj</code> should be preserved
     * when it is deleted.
     *
     * @param domain The PyroMod to which the object belongs
     * @param o      The object being tested
     * @param obj    The object that may be deleted
     * @return true if the index should be preserved
     */
    public boolean preserveIndexOnDelete(PyroMod domain, T o, Object obj) {
        return true;
    }

    /**
     * Adds an object to the given object
     *
     * @param o The object to which <code>obj</code> is added
     * @param obj The object being added
     * @return true iff <code>obj</code> was added
     */
    public boolean add(T o, Object obj) {
        return false;
    }

    /**
     * Adds each of the objects to the given object
     *
     * @param o The object to which the objects are added
     * @param objs The objects being added
     * @return true iff every object was added
     */
    public boolean addAll(T o, Collection<?> objs) {
        // Every object is tried even after one fails, because &= does not short-circuit; an empty
        // collection yields true.
        boolean ret = true;
        for (Iterator i = objs.iterator(); i.hasNext();) {
            ret &= add(o, i.next());
        }
        return ret;
    }

    /**
     * Removes the object from the passed object
     *
     * @param o The object from which obj is removed
     * @param obj The object being removed
     * @return true iff <code>obj</code> was removed from <code>o</code>
     */
    public boolean remove(T o, Object obj) {
        return false;
    }

    /**
     * Removes the objects from the passed object
     *
     * @param o The object from which objs are removed
     * @param objs The objects being removed
     * @return true iff every object was removed
     */
    public boolean removeAll(T o, Collection<?> objs) {
        // Like addAll, every removal is attempted, and the result is true only if all succeeded.
        boolean ret = true;
        for (Iterator i = objs.iterator(); i.hasNext();) {
            ret &= remove(o, i.next());
        }
        return ret;
    }

    /**
     * Reorders the given objects within <code>o</code>.  Does nothing by default.
     *
     * @param o The container.
     * @param objs The objects to reorder.
     */
    public void reorder(T o, Collection<?> objs) {

    }

    /**
     * Returns the object that conflicts with pasting <code>obj</code> into
     * <code>o</code>, or <code>null</code>.
     *
     * @param domain The PyroMod to which the object belongs
     * @param o The object being tested
     * @param obj The object that might be pasted
     * @return The conflicting object, or <code>null</code>.
     */
    public Object getConflict(PyroMod domain, T o, Object obj) {
        return null;
    }

    /**
     * Returns true iff the objects may be used in place of each other
     *
     * @param domain The PyroMod to which the object belongs
     * @param o The object being tested
     * @param obj1 The first object.
     * @param obj2 The second object.
     * @return true iff <code>obj1</code> equals <code>obj2</code> by default
     */
    public boolean isEquivalent(PyroMod domain, T o, Object obj1, Object obj2) {
        // obj1 must not be null.
        return obj1.equals(obj2);
    }

    /**
     * Returns a new task for pasting an object into <code>o</code>.
     *
     * @param domain The PyroMod to which the object belongs
     * @param o The object being tested
     * @param obj The object that might be pasted
     * @param moveOld The conflicting object.
     * @param conflictRes How a conflict is resolved.
     * @param dependents The dependency snapshot.
     * @return the paste task; an empty task by default
     */
    public Task paste(PyroMod domain, T o, Object obj, Object moveOld,
                                                      ConflictResolution conflictRes,
                                                      DepSnapshot dependents) {
        // Returns the shared no-op task, not null, so callers can always run the result.
        return EmptyTask.INSTANCE;
    }

    /**
     * Returns whether objects may be dropped onto <code>o</code>.
     *
     * @param domain The PyroMod to which the object belongs
     * @param o The object being tested
     * @return whether <code>o</code> accepts drops
     */
    public boolean isDroppable(PyroMod domain, T o) {
        return false;
    }

    /**
     * Returns true iff the dragged objects can be dropped at the given location.
     *
     * @param domain The PyroMod to which the object belongs
     * @param o The object being tested
     * @param draggedObjs The dragged objects.
     * @param to The drop target.
     * @return true iff the drop is allowed.
     */
    public boolean canDrop(PyroMod domain, T o, Set<?> draggedObjs, Object to) {
        return false;
    }

    /**
     * Returns a task that inserts the given object(s) at the specified
     * location within <code>o</code>.
     *
     * @param domain The PyroMod to which the object belongs
     * @param o The object being tested
     * @param loc The insertion index.
     * @param dragged The dragged objects.
     * @return the drop task; an empty task by default
     */
    public Task drop(PyroMod domain, T o, int loc, Collection<?> dragged) {
        return EmptyTask.INSTANCE;
    }

    /**
     * How a conflict is resolved during a paste.
     */
    public static enum ConflictResolution {
        OVERWRITE_EXISTING,
        RENAME_NEW;
    }

}
