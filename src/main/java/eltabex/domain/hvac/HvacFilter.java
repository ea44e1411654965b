/*
 * Models an HVAC filter whose settings live in named properties, plus a custom loss curve held in
 * its own field. References to species are kept in SPEC_ID, alongside three value lists that
 * belong to them entry by entry. When a species is replaced or removed, taskReplaceDep returns an
 * undoable task that calls setExSpec. setExSpec rewrites all four lists together and fires one
 * change event. removeInvalidReplacements narrows the species that may stand in for a replaced
 * one.
 */
package eltabex.domain.hvac;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/** HVAC filter object. */
public class HvacFilter extends HvacComponent implements IHvacObject {
    private static final long serialVersionUID = 1L;
    
    /** Chooses between linear and custom loss ramp. */
    public static final String OPT_LOSS_MODEL = "opt_loss_ramp";
    /**
     * The chosen model is stored under OPT_LOSS_MODEL, and setDefaults starts it at LINEAR.
     */
    public enum LossModel { LINEAR, CUSTOM }
    
    /**
     * The default of this profile seeds d_func, a curve taking MASS as its input.
     */
    public static final VariantProfile FUNC_PROF = new VariantProfile(
            new DefRampProfile(Intl.intl("Custom"), 28, new DefRampProfile.Input[] { DefRampProfile.Input.MASS }));
    
    /* --- instance variables ------------------------------------------------------- */
    
    private Variant d_func;
    
    
    /* --- constructors and serialization ------------------------------------------- */
    
    /** Major constructor. */
    public HvacFilter(String label) {
        super(label);
        setDefaults(this);
        // d_func is set after setDefaults, since it is kept outside the property map.
        d_func = FUNC_PROF.getDefault();
    }
    
    public static void setDefaults(HvacFilter filter) {
        filter.setProp("TYPE_ID","FILTER");
        // LinearFilterLoss
        filter.setProp("CLEAN_LOSS", new UnitDouble(0.0, Unit.ONE));
        // These lists start empty, like SPEC_ID, so the index-aligned lists begin at the same
        // length of zero.
        filter.setProp("EFFICIENCY", Collections.EMPTY_LIST);
        filter.setProp("LOADING", Collections.EMPTY_LIST);
        filter.setProp("LOADING_MULTIPLIER", Collections.EMPTY_LIST);
        filter.setProp("SPEC_ID", Collections.EMPTY_LIST);
        // filter
        filter.setProp("LOSS", Collections.EMPTY_LIST);
        filter.setProp(OPT_LOSS_MODEL, LossModel.LINEAR);
    }
    
    public Variant getCustomLoss() {
        return d_func;
    }
    
    public void setCustomLoss(Variant func) {
        if(theUtil.equal(d_func, func))
            return;
        d_func = func;
        changedEvt();
    }
    
    public Object clone() {
        HvacFilter rval = (HvacFilter) super.clone();
        // The curve is cloned so that edits to the copy's custom loss do not reach this filter.
        rval.d_func = d_func.clone();
        return rval;
    }
    
    /* --- dependency management ---------------------------------------------------- */
    
    /** @inheritDoc */
    public void takeDepSnapshot(DepList depList) {
        // SPEC_ID is the only property registered as a dependency.
        addDep(depList, "SPEC_ID");
    }
    
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T oldObj, Set<T> replacements) {
        if(oldObj instanceof ExSpec) {
            Util.keepIfNullOr(replacements, ExSpec.class);
            // After Util.keepIfNullOr runs, any species this filter already lists is dropped from
            // the candidates.
            List<ExSpec> specs = (List<ExSpec>) getProp("SPEC_ID");
            for(ExSpec spec : specs)
                if(replacements.contains(spec))
                    replacements.remove(spec);
        }
    }
    
    @Override
    public Task taskReplaceDep(final IPyroObject old_, final IPyroObject repl_) {
        if(old_ instanceof ExSpec) {
            // The task saves all four lists before changing anything, so removing a species can be
            // undone exactly.
            return new AUndoableTask() {
                private ExSpec d_oldSpec;
                private ExSpec d_replSpec;
                private Object d_specs, d_eff, d_loading, d_mult;
                public void run() {
                    d_specs = getProp("SPEC_ID");
                    d_eff = getProp("EFFICIENCY");
                    d_loading = getProp("LOADING");
                    d_mult = getProp("LOADING_MULTIPLIER");
                    d_oldSpec = (ExSpec) old_;
                    d_replSpec = (ExSpec) repl_;
                    setExSpec(d_oldSpec, d_replSpec);
                }
                // Swapping the two species lets undo replace the replacement with the original
                // through setExSpec. A null original replacement means run removed the species, so
                // undo takes the saved-list branch instead.
                public void undo() {
                    ExSpec tmp = d_oldSpec;
                    d_oldSpec = d_replSpec;
                    d_replSpec = tmp;
                    // A removed spec is restored from the lists saved before the removal.
                    if(d_oldSpec == null) {
                        setProp("SPEC_ID", d_specs);
                        setProp("EFFICIENCY", d_eff);
                        setProp("LOADING", d_loading);
                        setProp("LOADING_MULTIPLIER", d_mult);
                        changedEvt();
                    } else setExSpec(d_oldSpec, d_replSpec);
                }
            };
        } else return super.taskReplaceDep(old_, repl_);
    }
    
    private void setExSpec(ExSpec oldSpec, ExSpec repl) {
        // The four lists are parallel by index: entry i of EFFICIENCY, LOADING and
        // LOADING_MULTIPLIER belongs to entry i of SPEC_ID. Copies are edited so the stored lists
        // are only replaced through setProp.
        List<ExSpec> specs = new ArrayList<ExSpec>((Collection) getProp("SPEC_ID"));
        List<UnitDouble> eff = new ArrayList<UnitDouble>((Collection) getProp("EFFICIENCY"));
        List<UnitDouble> clean = new ArrayList<UnitDouble>((Collection) getProp("LOADING"));
        List<UnitDouble> mult = new ArrayList<UnitDouble>((Collection) getProp("LOADING_MULTIPLIER"));
        // indexOf finds only the first equal entry. If the species is absent, the lists are
        // written back unchanged and an event still fires.
        int i = specs.indexOf(oldSpec);
        if(i >= 0) {
            UnitDouble e = eff.get(i);
            UnitDouble c = clean.get(i);
            UnitDouble m = mult.get(i);
            // remove old one
            specs.remove(i);
            eff.remove(i);
            clean.remove(i);
            mult.remove(i);
            // put in new one
            if(repl != null) {
                specs.add(repl);
                eff.add(e);
                clean.add(c);
                mult.add(m);
            }
        }
        // All four lists are set even when nothing changed, so they stay the same length.
        setProp("SPEC_ID", specs);
        setProp("EFFICIENCY", eff);
        setProp("LOADING", clean);
        setProp("LOADING_MULTIPLIER", mult);
        changedEvt();
    }
}
