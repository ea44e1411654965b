/*
 * Measurement statistic over solid surfaces: adds a set of Surface references, compared by
 * identity, to what AMsrStat holds. The set is kept as a LinkedIdentityHashSet (insertion order,
 * identity membership), and readObject restores that type after deserialization. Surfaces are weak
 * dependencies. Replacing one is handled here with a set replacement task; every other dependency
 * is passed to the superclass.
 */
package eltabex.domain.output;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.SetReplacementTask;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class SolidMsrStat extends AMsrStat {
    
    static final long serialVersionUID = 1L;
    private final Set<Surface> d_surfaces;
    
    public SolidMsrStat(String name, IQuantity msr) {
        // Defaults to a unit box from the origin to (1,1,1), with no surfaces and an empty clrfcs
        // list.
        this(name, msr, new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1), 0), Collections.<Surface>emptyList(), Collections.<Integer>emptyList());
    }
    
    public SolidMsrStat(String name, IQuantity msr, IGeom geom, Collection<Surface> surfs, Collection<Integer> clrfcs) {
        super(name, msr, clrfcs, geom);
        d_surfaces = new LinkedIdentityHashSet<Surface>(surfs);
    }
    
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        
        // A deserialized set of another type is copied into a LinkedIdentityHashSet and written
        // into the final field by reflection. If that fails, the error is printed and the stored
        // set is kept.
        if(! (d_surfaces instanceof LinkedIdentityHashSet)) {
            try {
                theUtil.assignFinalField(this, SolidMsrStat.class, "d_surfaces", new LinkedIdentityHashSet<Surface>(d_surfaces));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override public boolean equals(Object o) {
        // Surface sets are compared by identity, so two distinct but equal Surface objects do not
        // match.
        return o == this ||
                o instanceof SolidMsrStat && super.equals(o) && Util.identitySetsEqual(((SolidMsrStat)o).d_surfaces, d_surfaces);
    }
    
    @Override public Predicate<Quantity> getQuantityFilter() {
        return new QuantityUtil.TypeFilter(1, QuantityType.SOLID);
    }

    /**
     * Read-only view of the live set. Later calls to setSurfaces show through it.
     */
    public Set<Surface> getSurfaces() { return Collections.unmodifiableSet(d_surfaces); }
    /**
     * Replaces the contents in place, since the field is final and shared with earlier views.
     */
    public void setSurfaces(Collection<Surface> surfs) {
        d_surfaces.clear();
        d_surfaces.addAll(surfs);
        changedEvt();
    }
    
    @Override public void takeDepSnapshot(DepList list) {
        super.takeDepSnapshot(list);
        // Surfaces are added as weak links, unlike the superclass's own entries.
        list.add(DLink.WEAK, d_surfaces);
    }
    @Override public <T extends IPyroObject> void removeInvalidReplacements(T newParent, Set<T> invalids) {
        super.removeInvalidReplacements(newParent, invalids);
    }
    @Override public Task taskReplaceDep(IPyroObject oldDep, IPyroObject newDep) {
        // Surface replacements swap the entry inside d_surfaces; any other dependency type goes to
        // the superclass.
        if (oldDep instanceof Surface) {
            return new SetReplacementTask<>(
                this,
                d_surfaces,
                oldDep,
                newDep);
        } else {
            return super.taskReplaceDep(oldDep, newDep);
        }
    }
}
