/*
 * Base type for output slices: holds the measured quantity, the flow-vector flag and visibility,
 * and links them into the domain's change events and dependency replacement. Geometry passes
 * through two hooks, getSliceGeom and setGeom(IGeom), which do nothing here and are meant for
 * subclasses. getGeom, setGeom(IGeomNode) and getDisplayGeom are built on those hooks. When a
 * referenced quantity is replaced, a task built by the inner replacer calls setQuantity, which
 * fires a change event.
 */
package eltabex.domain.output;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

public class Slice
        extends APyroObject
        implements IPyroGeomSrc, IDirectDependent {
    
    static final long serialVersionUID = 1L;
 
    private IQuantity d_measurement;
    private boolean d_includeFlowVector, d_visible;
    /**
     * Pink with alpha 150 of 255, so slice faces draw partly transparent.
     */
    private static final Color s_color = new Color(Color.PINK.getRed(), Color.PINK.getGreen(), Color.pink.getBlue(), 150);

    public Slice(IQuantity msr, boolean incFlowVec) {
        d_measurement = msr;
        d_includeFlowVector = incFlowVec;
        d_visible = true;
    }
 
    /**
     * Sets visibility to true before reading the stream's fields, so a value stored in the stream,
     * when present, replaces it.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        d_visible = true;
        in.defaultReadObject();
    }
    
    public IQuantity getQuantity()   { return d_measurement; }
    /**
     * Always fires a change event, even if the same quantity is set again.
     */
    public void setQuantity(IQuantity msr) {
        d_measurement = msr;
        changedEvt();
    }
    
    public boolean includeFlowVector()            { return d_includeFlowVector; }
    public void setIncludeFlowVector(boolean flag) {
        if(d_includeFlowVector == flag) return;
        d_includeFlowVector = flag;
        changedEvt();
    }

    /**
     * Compares the same fields as equals: the flow-vector flag and the quantity, but not
     * visibility.
     */
    @Override public boolean isEquiv(Object o) {
        if(o == this) {
            return true;
        } else if (o instanceof Slice) {
            Slice slc = (Slice)o;
            return slc.d_includeFlowVector == d_includeFlowVector && slc.d_measurement.equals(d_measurement);
        } else {
            return false;
        }
    }
    @Override public boolean equals(Object o) {
        if(o == this) {
            return true;
        } else if (o instanceof Slice) {
            Slice slc = (Slice)o;
            return slc.d_includeFlowVector == d_includeFlowVector && slc.d_measurement.equals(d_measurement);
        } else {
            return false;
        }
    }
    
    @Override public boolean isVisible() { return d_visible; }
    /**
     * Fires the dedicated visibility event rather than the general change event, and nothing when
     * the value does not change.
     */
    @Override public void setVisible(boolean visible) {
        if (d_visible == visible) return;
        d_visible = visible;
        changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
    }
    
    @Override public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getSliceGeom());
    }
    
    public IGeom getSliceGeom() { return EmptyGeom.INSTANCE; }
    
    /**
     * Flattens the node's transforms into local geometry before passing it to the subclass hook.
     */
    @Override public void setGeom(IGeomNode geomSrc) {
        setGeom(geomSrc.flatten().getLocalGeom());
    }
    
    public void setGeom(IGeom geom) {}
    
    @Override public DisplayGeom getDisplayGeom(IDisplayProps displayProps) {
        return new DisplayGeom(
                getGeom(),
                new IPrimProps.Face(s_color, null, 0));
    }
    
    @Override
    public void takeDepSnapshot(DepList list) {
        // The quantity is recorded as a strong dependency link.
        QuantityUtil.takeDepSnapshot(list, DLink.STRONG, getQuantity());
    }
    
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(
            T newParent,
            Set<T> invalids) {
        new QuantReplacer().removeInvalidReplacements(newParent, invalids, getQuantity());
    }
    
    @Override
    public Task taskReplaceDep(IPyroObject oldDep, IPyroObject newDep) {
        return new QuantReplacer().taskReplaceDep(oldDep, newDep, getQuantity());
    }
    
    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> otherDeps) {
        // Nothing to do when a dependency changes in place; only replacement affects the stored
        // quantity.
        return EmptyTask.INSTANCE;
    }
    
    /**
     * Inner class, so it can use the enclosing slice's domain and call its setQuantity.
     */
    private class QuantReplacer extends QuantityReplacer {
        public QuantReplacer() {
            super((PyroMod)Slice.this.getDomain());
        }
        @Override
        protected Task taskReplaceQuant(final IQuantity oldObj, final IQuantity newObj) {
            // The replacement task writes through setQuantity, so the slice fires a change event
            // when the task sets its value.
            assert newObj != null;
            return new AReplaceRefTask<IQuantity>(
                oldObj,
                newObj) {
                @Override protected void set(IQuantity obj) {
                    setQuantity(obj);
                }                
            };
        }
    }
}
