/*
 * Describes a layered surface build-up as a value: an optional inner temperature, a temperature
 * ramp, a backing, an optional layer divide and an unmodifiable list of layers. Each layer holds a
 * thickness and one component per material, and each component has a mass fraction. Equality and
 * hashing cover every field, so two compositions compare by content. Layers also take part in
 * dependency tracking: they list their materials as required dependencies, and they build undoable
 * tasks that swap one material for another, adding the mass fractions together when the target
 * material is already in the layer.
 */
package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class SurfComposition implements Serializable{

    static final long serialVersionUID = 1L;

    public SurfComposition()
    {
        // The default has no inner temperature, the default ramp and backing, no layer divide and
        // no layers.
        this(null, TimeFunction.newDefault(), Backing.newDefault(), null, new ArrayList< SurfLayer >(0));
    }

    public SurfComposition(UnitDouble initInnerTemp, TimeFunction tempRamp,
            Backing backing, Double layerDivide, List< SurfLayer >layers)
    {
        d_initInnerTemp = initInnerTemp;
        d_tempRamp = tempRamp;
        d_backing = backing;
        d_layerDivide = layerDivide;
        // The list is wrapped in an unmodifiable view rather than copied, so later changes to the
        // caller's list still show through d_layers.
        d_layers = Collections.unmodifiableList(layers);

        // When present, the divide must lie in 0..layers.size(). With 3 layers, 1.5 and 3 pass but
        // 4 fails. The check runs only when assertions are enabled.
        assert (d_layerDivide == null) ||
            ((d_layerDivide <= layers.size()) && (d_layerDivide >= 0));
    }

    @Override
    public int hashCode()
    {
        // Combines the same five fields that equals compares, so equal compositions produce equal
        // hashes.
        int result = 7;
        result = 31 * result + theUtil.hashCode(d_backing);
        result = 31 * result + theUtil.hashCode(d_layerDivide);
        result = 31 * result + theUtil.hashCode(d_initInnerTemp);
        result = 31 * result + theUtil.hashCode(d_tempRamp);
        result = 31 * result + theUtil.hashCode(d_layers);
        return result;
    }

    //works with doubles, so a tolerance may be needed?
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof SurfComposition)) {
            return false;
        }

        SurfComposition obj = (SurfComposition) o;

        // Divide and inner temperature go through theUtil.equal because the default constructor
        // leaves them null. Backing and ramp are compared with equals directly. Layers must match
        // in order.
        return (d_backing.equals(obj.d_backing) &&
            theUtil.equal(d_layerDivide, obj.d_layerDivide)) &&
            theUtil.equal(d_initInnerTemp, obj.d_initInnerTemp) &&
            d_tempRamp.equals(obj.d_tempRamp) && d_layers.equals(obj.d_layers);
    }

    public static class SurfLayer implements IDirectDependent, Serializable {

        static final long serialVersionUID = 1L;

        public SurfLayer(UnitDouble thickness, Collection< SurfComponent > components)
        {
            d_thickness = thickness;
            // Components are keyed by material identity, so if two components share one material
            // instance, the later one replaces the earlier.
            d_components = new LinkedIdentityHashMap< Material, SurfComponent >();
            for (SurfComponent c : components) {
                d_components.put(c.d_material, c);
            }
        }

        public Collection< SurfComponent > getComponents()
        {
            return d_components.values();
        }

        @Override
        public int hashCode()
        {
            int result = 7;
            result = 31 * result + theUtil.hashCode(d_thickness);
            result = 31 * result + theUtil.hashCode(d_components);
            return result;
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof SurfLayer)) {
                return false;
            }

            SurfLayer obj = (SurfLayer) o;

            // Components are compared with Util.identityMapsEqual rather than with the map's own
            // equals.
            return (d_thickness.equals(obj.d_thickness)) && (Util.identityMapsEqual(d_components, obj.d_components));
        }

        public static class SurfComponent implements Serializable {

            static final long serialVersionUID = 1L;

            public SurfComponent(double massFraction, Material material)
            {
                d_massFraction = massFraction;
                d_material = material;
            }

            @Override
            public int hashCode()
            {
                int result = 7;
                result = 31 * result + theUtil.hashCode(d_massFraction);
                result = 31 * result + theUtil.hashCode(d_material);
                return result;
            }

            //works with doubles, so a tolerance may be needed?
            @Override
            public boolean equals(Object o)
            {
                if (!(o instanceof SurfComponent)) {
                    return false;
                }

                SurfComponent obj = (SurfComponent) o;

                // Mass fractions must match exactly, with no tolerance: 0.3 and
                // 0.30000000000000004 differ.
                return (d_massFraction == obj.d_massFraction) && (d_material.equals(obj.d_material));
            }

            public final double d_massFraction;
            public final Material d_material;
        }

        public void takeDepSnapshot(DepList dl)
        {
            // Every material in the layer is registered as a REQUIRED dependency.
            dl.add(DLink.REQUIRED, d_components.keySet());
        }

        public <T extends IPyroObject> void removeInvalidReplacements(T forItem,
                Set< T > set)
        {
            // Candidates are filtered through Util.keepIfNullOr with Material.class, which fits
            // taskReplaceDep casting the new dependency to Material.
            Util.keepIfNullOr(set, Material.class);
        }

        public Task taskReplaceDep(final IPyroObject oldDep, final IPyroObject newDep)
        {
            // Returns no task when oldDep is not one of this layer's materials; the lookup is by
            // identity.
            if (!d_components.containsKey(oldDep)) {
                return null;
            }

            return new AUndoableTask() {
                public void run()
                {
                    // Each run copies the map before changing it, so undo restores the exact prior
                    // components, including the removed one.
                    d_oldComp = new LinkedIdentityHashMap< Material, SurfComponent >(d_components);
                    SurfComponent old = d_components.remove(oldDep);
                    // A null replacement just drops the material along with its mass fraction.
                    if (newDep == null) {
                        return;
                    }
                    // If the new material is already present, the fractions are added: replacing a
                    // 0.3 component into an existing 0.5 one leaves a single 0.8 component.
                    SurfComponent merge = d_components.get(newDep);
                    if (merge == null) {
                        // A newDep that is not a Material fails here with a ClassCastException.
                        d_components.put((Material) newDep, new SurfComponent(old.d_massFraction, (Material) newDep));
                    } else { //roll 'em both up into one
                        d_components.put((Material) newDep, new SurfComponent(old.d_massFraction +
                             merge.d_massFraction, (Material) newDep));
                    }
                }

                @Override
                public void undo()
                {
                    // Restores the snapshot in place, then releases it.
                    d_components.clear();
                    d_components.putAll(d_oldComp);
                    d_oldComp = null;
                }

                private Map< Material, SurfComponent > d_oldComp;
            };
        }

        /**
         * Changes inside a material need no work in the layer, so an empty task is returned.
         */
        public Task taskUpdateDep(IPyroObject changed, Collection< Object > eventTypes)
        {
            //do nothing
            return EmptyTask.INSTANCE;
        }

        public final UnitDouble d_thickness;

        //keyed by identity, so each material appears at most once in a layer
        private final Map< Material, SurfComponent > d_components;
    }

    public final UnitDouble d_initInnerTemp;
    public final TimeFunction d_tempRamp;
    public final List< SurfLayer > d_layers;
    public final Backing d_backing;
    /**
     * An optional value that the constructor's assertion keeps between 0 and the number of layers.
     */
    public final Double d_layerDivide;
}
