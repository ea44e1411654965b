package eltabex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.output.Isosurface;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;

import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

/**
 * Manages the current selection set for objects in a PyroMod.
 */

public class EltaBexSelectionModel  {
    /**
     * Identity-based set, so selection uses reference identity, not equals(). Insertion order is
     * kept, so iteration follows the order of selection.
     */
    private final Set<Object>     d_selectionSet = new LinkedIdentityHashSet();
    private final PyroMod         d_pyMod;

    public EltaBexSelectionModel(PyroMod pyMod) {
        d_pyMod = pyMod;
    }

    protected void pauseUpdates() {
        d_pyMod.pauseUpdates();
    }

    protected void resumeUpdates() {
        d_pyMod.resumeUpdates();
    }


    /**
     * Replaces the whole selection. Updates are paused around the clear and the re-select, so the
     * model sees one combined change.
     */
    public void setSelection(Object... select) {
        setSelection(Arrays.asList(select));
    }

    public void setSelection(Collection<?> select) {
        pauseUpdates();
        clearSelection();
        selectAll(select);
        resumeUpdates();
    }

    /**
     * Sends EVT_SEL to the object's own domain, or to this model's PyroMod when the object is not
     * an IPyroObject. It then recurses into all members, so the children refresh their state too.
     * An IPyroObject with a null domain gets no event, and neither do its children.
     */
    private <T> void fireHierarchySelEvt(T o) {
        PyroMod pyMod = null;

        if (o instanceof IPyroObject)
             pyMod = (PyroMod)((IPyroObject)o).getDomain();
        else pyMod = d_pyMod;
        
        // handle objects w/o a domain
        if (pyMod != null) {
            pyMod.getEvents().changed(o, PyroMod.EVT_SEL);
            
            // notify children
            if (o instanceof IPyroObject) {
                for (IPyroObject child : ((IPyroObject)o).getMembers())
                    fireHierarchySelEvt(child);
            }
        }
    }

    /**
     * Removes descendants from the set directly and sends no events. The caller's
     * fireHierarchySelEvt on the parent already reaches every child.
     */
    private <T> void deselectChildren(T o) {
        // intentionally doing absolute deselect without notification
        if (o instanceof IPyroObject) {
            for (Object child : ((IPyroObject)o).getMembers()) {
                d_selectionSet.remove(child);
                deselectChildren(child);
            }
        }
    }

    /**
     * Adds the specified object to the current selection
     * and places it into the SelectionSet
     */
    public <T> void select(T select) {
        pauseUpdates();

        // This is false when an ancestor is already selected, so a child of a selected parent is
        // never added on its own.
        if (isSelected(select)==false)  {
            // Selecting a parent first removes any of its children that were in the set. That
            // keeps the set free of entries whose ancestor is also present.
            if (d_selectionSet.add(select)) {
                // Any selection substitutes parent selection. Therefore, all children
                // are deselected and become 'grey' when parent is selected.
                deselectChildren(select);
                fireHierarchySelEvt(select);
            }
        }

        resumeUpdates();
    }

    public <T> void select(T... select) {
        selectAll(Arrays.asList(select));
    }

    public <T> void selectAll(Collection<? extends T> select) {
        pauseUpdates();
        for (T theSel : select)
            select(theSel);
        resumeUpdates();
    }


    /**
     * Removes the specified object from the current selection
     * and from the SelectionSet
     */
    public <T> void deselect(T select) {
        pauseUpdates();

        // An event is sent only when the object was actually in the set. A child that counts as
        // selected only through its parent is not affected.
        if (d_selectionSet.remove(select))
            fireHierarchySelEvt(select);

        resumeUpdates();
    }

    public <T> void deselect(T... select) {
        deselectAll(Arrays.asList(select));
    }

    public <T> void deselectAll(Collection<? extends T> select) {
        pauseUpdates();
        for (T theSel : select)
            deselect(theSel);
        resumeUpdates();
    }


    /**
     * Clears the selection set
     */
     public void clearSelection() {
         // The set is copied first, because deselect removes from d_selectionSet while the loop
         // runs.
         deselectAll(new ArrayList<Object>(d_selectionSet));
     }

    // check parent selection
    private boolean isHierarchySelected(Object select) {
        IPyroObject parent = (select instanceof IPyroObject)
                             ? ((IPyroObject)select).getParent()
                             : null;
        return (parent!=null)
                ? isSelected(parent)
                : false;
    }

    /**
     * Returns true if the given object is currently in the SelectionSet
     * Invoking this method with a null argument returns true if there currently selection set has size 0
     */
    public boolean isSelected(Object select) {
        // A null argument is a query for "nothing selected", not for a null member.
        if (select==null)
            return isEmpty();
        else
            return d_selectionSet.contains(select) || isHierarchySelected(select);
    }

    /**
     * Adds obj, then descends only through members of clazz. A member of another type stops the
     * descent there, including everything below it.
     */
    private <T> void collectChildren(Collection<T> res, T obj, Class<T> clazz) {
        res.add(obj);
        if (obj instanceof IPyroObject) {
            for (Object o : ((IPyroObject)obj).getMembers()) {
                if (clazz.isInstance(o))
                    collectChildren(res, clazz.cast(o), clazz);
            }
        }
    }

    /**
     * Returns the current selection set
     */
    public Set<?> getSelection() {
        // This is the live internal set, not a copy. Changes made through it skip pause/resume and
        // the selection events.
        return d_selectionSet;
    }

    /** Filter selected set using Predicate */
    public IFilteredCollection<Object> getSelected(Predicate<Object> pred) {
        return theUtil.filter(d_selectionSet, pred);
    }

    /**
     * Filter the selection by type.
     */
    public <T> IFilteredCollection<T> getSelected(Class<T> type) {
        // Only direct entries of the set are filtered. Descendants of a selected object are not
        // included here; use flatten for those.
        return theUtil.filter(d_selectionSet, type);
    }

    /**
     * Filter the selection by type and a type filter built from the given subtypes.
     */
    public <T> IFilteredCollection<T> getSelected(Class<T> type, Class<? extends T>... subtypes) {
        // The subtypes are turned into a TypeFilter and passed to theUtil.filter together with the
        // type.
        TypeFilter andNotSubTypesPred = new TypeFilter(subtypes);
        return theUtil.filter(d_selectionSet, type, andNotSubTypesPred);
    }

    /**
     * Filter the selection by test match.
     */
    public <T> IFilteredCollection<T> getSelected(Class<T> type, Predicate<T> tester) {
        return theUtil.filter(d_selectionSet, type, tester);
    }


    /**
     * Returns a collection of items from the current selection set of
     * the specified Class and it's children
     */
    public <T> Collection<T> flatten(final Class<T> clazz) {
        // Expands the selection through Hierarchy, so children of selected objects count as well.
        return Hierarchy.flatten(d_selectionSet, clazz);
    }

    /**
     * Returns a collection of items from the current selection set using pred test
     */
    public <T> Collection<T> flatten(Class<T> type, Predicate<T> pred) {
        return Hierarchy.flatten(d_selectionSet, type, pred);
    }

    /**
     * Returns the number of selected items from the specified Class
     */
    public int getNum(Class clazz) {
        // Counts direct set entries of clazz only, not inherited hierarchy selection.
        return getSelected(clazz).size();
    }

    /**
     * Returns true if the current selection set is of size 0.
     */
    public boolean isEmpty() {
        return d_selectionSet.isEmpty();
    }

    @Override
    public String toString() {
        // Debug dump of per-type counts for the direct selection set.
        StringBuffer buf = new StringBuffer();

        // header
        buf.append("EltaBexSelectionModel:" + hashCode() + " {\n");

        // dump
        buf.append("   Object.class         -->> " + getSelection().size() + "\n");
        buf.append("   GridList.class       -->> " + getSelected(GridList.class).size() + "\n");
        buf.append("   Grid.class           -->> " + getSelected(Grid.class).size() + "\n");
        buf.append("   MaterialManager.class-->> " + getSelected(MaterialManager.class).size() + "\n");
        buf.append("   Material.class       -->> " + getSelected(Material.class).size() + "\n");
        buf.append("   SurfaceManager.class -->> " + getSelected(SurfaceManager.class).size() + "\n");
        // The label says ISurface, but the count is for Isosurface.
        buf.append("   ISurface.class       -->> " + getSelected(Isosurface.class).size() + "\n");
        buf.append("   ReactionList.class   -->> " + getSelected(ReactionList.class).size() + "\n");
        buf.append("   Reaction.class       -->> " + getSelected(Reaction.class).size() + "\n");
        buf.append("   GenericGeomSrc.class -->> " + getSelected(GenericGeomSrc.class).size() + "\n");
        buf.append("   FDSObject.class      -->> " + getSelected(FDSObject.class).size() + "\n");
        buf.append("}\n");

        return buf.toString();
    }
}
