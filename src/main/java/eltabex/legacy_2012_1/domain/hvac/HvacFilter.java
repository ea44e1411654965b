/*
 * Models a filter component of an HVAC network whose settings live in named properties, filled by
 * setDefaults with zero losses and efficiency and with empty lists. SPEC_ID, LOADING and
 * LOADING_MULTIPLIER are parallel lists that share an index, so entry i of each belongs to the
 * same spec. setExSpec edits all three together. taskReplaceDep wraps that edit in an undoable
 * task when an ExSpec is being replaced, and defers to the superclass for any other dependency.
 * removeInvalidReplacements narrows replacement candidates to ExSpec objects the filter does not
 * already list.
 */
package eltabex.legacy_2012_1.domain.hvac;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.Task;
import eltabex.legacy_2012_1.util.Util;

public class HvacFilter extends HvacComponent {
   private static final long serialVersionUID = 1L;
   /**
    * Property key; setDefaults stores "LOSS" under this same key string.
    */
   public static final String OPT_LOSS_RAMP = "opt_loss_ramp";
   public TimeFunction d_func;

   public HvacFilter(String name) {
      super(name);
      setDefaults(this);
      this.d_func = TimeFunction.newDefault();
   }

   /**
    * Static and typed to HvacComponent, so it can reset any component's properties. The list
    * defaults are the shared Collections.EMPTY_LIST; setExSpec copies lists into new ArrayLists
    * before editing, so that shared list is never changed there.
    */
   public static void setDefaults(HvacComponent ntwk) {
      ntwk.setProp("TYPE_ID", "FILTER");
      ntwk.setProp("CLEAN_LOSS", new UnitDouble(0.0D, Unit.ONE));
      ntwk.setProp("EFFICIENCY", new UnitDouble(0.0D, Unit.ONE));
      ntwk.setProp("LOADING", Collections.EMPTY_LIST);
      ntwk.setProp("LOADING_MULTIPLIER", Collections.EMPTY_LIST);
      ntwk.setProp("SPEC_ID", Collections.EMPTY_LIST);
      ntwk.setProp("LOSS", Collections.EMPTY_LIST);
      ntwk.setProp("RAMP_ID", null);
      ntwk.setProp("opt_loss_ramp", "LOSS");
   }

   /**
    * Only the SPEC_ID list is registered as a dependency; the loading lists follow it by index.
    */
   public void takeDepSnapshot(DepList depList) {
      this.addDep(depList, "SPEC_ID");
   }

   /**
    * Acts only when the replacement is an ExSpec and otherwise leaves the set unchanged. It keeps
    * only ExSpec candidates, then drops any spec already in SPEC_ID, so a spec cannot be swapped
    * for one the filter already holds.
    */
   public <T extends IPyroObject> void removeInvalidReplacements(T replacement, Set<T> possibleReplacements) {
      if(replacement instanceof ExSpec) {
         Util.removeAllNotOfType(possibleReplacements, ExSpec.class);
         List specs = (List)this.getProp("SPEC_ID");
         Iterator specIter = specs.iterator();

         while(specIter.hasNext()) {
            ExSpec spec = (ExSpec)specIter.next();
            if(possibleReplacements.contains(spec)) {
               possibleReplacements.remove(spec);
            }
         }

      }
   }

   public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
      // The anonymous task reads old and replacement only inside run, where it stores them in its
      // own fields.
      return (Task)(old instanceof ExSpec?new AUndoableTask() {
         private ExSpec d_oldSpec;
         private ExSpec d_replSpec;
         private Object d_prevSpecs;
         private Object d_prevLoading;
         private Object d_prevMult;

         public void run() {
            this.d_oldSpec = (ExSpec)old;
            this.d_replSpec = (ExSpec)replacement;
            // The whole lists are saved before the edit because removing a spec with a null
            // replacement discards its loading values, and undo has no other way to restore them.
            this.d_prevSpecs = HvacFilter.this.getProp("SPEC_ID");
            this.d_prevLoading = HvacFilter.this.getProp("LOADING");
            this.d_prevMult = HvacFilter.this.getProp("LOADING_MULTIPLIER");
            HvacFilter.this.setExSpec(this.d_oldSpec, this.d_replSpec);
         }

         // Undo swaps the two specs and repeats the same replacement in reverse. Because setExSpec
         // appends the new spec at the end, undo restores membership but not the original position
         // in the list. When the replacement was null, undo puts back the lists saved by run.
         public void undo() {
            if(this.d_replSpec == null) {
               HvacFilter.this.setProp("SPEC_ID", this.d_prevSpecs);
               HvacFilter.this.setProp("LOADING", this.d_prevLoading);
               HvacFilter.this.setProp("LOADING_MULTIPLIER", this.d_prevMult);
               HvacFilter.this.changedEvt();
               return;
            }
            ExSpec tmp = this.d_oldSpec;
            this.d_oldSpec = this.d_replSpec;
            this.d_replSpec = tmp;
            HvacFilter.this.setExSpec(this.d_oldSpec, this.d_replSpec);
         }
      }:super.taskReplaceDep(old, replacement));
   }

   private void setExSpec(ExSpec oldSpec, ExSpec newSpec) {
      ArrayList specs = new ArrayList((Collection)this.getProp("SPEC_ID"));
      ArrayList loban = new ArrayList((Collection)this.getProp("LOADING"));
      ArrayList lomult = new ArrayList((Collection)this.getProp("LOADING_MULTIPLIER"));
      // indexOf returns -1 for an absent spec; the lists are then written back unchanged, but
      // changedEvt still fires. Example: specs [A,B,C] with loading [1,2,3]; replacing A with D
      // gives specs [B,C,D] and loading [2,3,1].
      int idx = specs.indexOf(oldSpec);
      if(idx >= 0) {
         // Both values are read before removal so they can move with the spec; this assumes each
         // loading list is at least as long as SPEC_ID.
         UnitDouble lob = (UnitDouble)loban.get(idx);
         UnitDouble lom = (UnitDouble)lomult.get(idx);
         specs.remove(idx);
         loban.remove(idx);
         lomult.remove(idx);
         if(newSpec != null) {
            specs.add(newSpec);
            loban.add(lob);
            lomult.add(lom);
         }
      }

      this.setProp("SPEC_ID", specs);
      this.setProp("LOADING", loban);
      this.setProp("LOADING_MULTIPLIER", lomult);
      this.changedEvt();
   }

   public Object clone() {
      // The superclass clone is followed by a clone of d_func, so the copy gets its own time
      // function object instead of the reference the superclass copied.
      HvacFilter rval = (HvacFilter)super.clone();
      rval.d_func = (TimeFunction)this.d_func.clone();
      return rval;
   }
}
