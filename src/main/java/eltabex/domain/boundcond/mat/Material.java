/*
 * Models a material (MATL record) as a named record with a note, thermal properties, a pyrolysis
 * and custom FDS fields. Its pyrolysis residues make it depend on other materials and on species.
 * takeDepSnapshot reports these as weak links. When one is replaced, taskReplaceDep builds a new
 * pyrolysis through replaceResidue, and the task applies it with setPyrolysis. hasValidResidues
 * walks the residue chains to detect a cycle back to this material.
 */
package eltabex.domain.boundcond.mat;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.Util;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * A solid or liquid material of surface layers (FDS MATL): thermal properties and pyrolysis.
 */
public class Material extends NamedPyroObject implements ICustomFDSPropsContainer, IDirectDependent
{
   static final long serialVersionUID = 1L;

   private String d_fyi = "";
   private ThermalProps d_thermalProps;
   private IPyrolysis d_pyrolysis;
   /**
    * Starts as the shared EMPTY instance. Every type maps to this one field, since MATL is the
    * only type reported.
    */
   private CustomFDSProps d_customFDSProps = CustomFDSProps.EMPTY;

   /** A solid with default thermal properties that does not decompose. */
   public Material(String name)
   {
      this(name, new SolidPyrolysis(), new ThermalProps());
   }

   public Material(String name, IPyrolysis pyrolysis, ThermalProps thermalProps)
   {
      super(name);
      d_pyrolysis = pyrolysis;
      d_thermalProps = thermalProps;
   }

   public String getFYI() { return d_fyi; }

   public void setFYI(String fyi)
   {
      // Skipping equal values keeps changedEvt from firing when nothing changed. The other setters
      // do the same, except setCustomFDSProps.
      if (theUtil.equal(d_fyi, fyi)) return;
      d_fyi = fyi;
      changedEvt();
   }

   public ThermalProps getThermalProps() { return d_thermalProps; }

   public void setThermalProps(ThermalProps props)
   {
      if (theUtil.equal(d_thermalProps, props)) return;
      d_thermalProps = props;
      changedEvt();
   }

   public IPyrolysis getPyrolysis() { return d_pyrolysis; }

   public void setPyrolysis(IPyrolysis pyrolysis)
   {
      if (theUtil.equal(d_pyrolysis, pyrolysis)) return;
      d_pyrolysis = pyrolysis;
      changedEvt();
   }

   /** False for a liquid (one that boils). */
   public boolean isSolid() { return !(d_pyrolysis instanceof LiquidPyrolysis); }

   /** True if no chain of residues leads from this material back to itself. */
   public boolean hasValidResidues()
   {
      // Uses a fresh identity set for each call. The walk starts at this material's residues and
      // looks for this material itself.
      return !reaches(this, new IdentityHashSet<Material>());
   }

   /**
    * Depth-first search that returns true as soon as a residue is the target. seen.add is false
    * for a material already visited, so each material is expanded at most once, and a loop that
    * avoids the target (B leaving B) still ends. For example, if A leaves B and B leaves A,
    * reaches(A) expands B, finds A == target and returns true.
    */
   private boolean reaches(Material target, Set<Material> seen)
   {
      // A material with no pyrolysis leaves no residues, so no chain can pass through it.
      if (d_pyrolysis == null) return false;
      for (ReacByproducts b : d_pyrolysis.getByproducts())
         for (Material m : b.getResidueTypes(Material.class))
            if (m == target || (seen.add(m) && m.reaches(target, seen)))
               return true;
      return false;
   }

   @Override
   public boolean equals(Object o)
   {
      if (o == this) return true;
      if (!(o instanceof Material)) return false;
      Material m = (Material) o;
      return super.equals(o) && theUtil.equal(d_fyi, m.d_fyi) && theUtil.equal(d_thermalProps, m.d_thermalProps)
         && theUtil.equal(d_pyrolysis, m.d_pyrolysis) && d_customFDSProps.equals(m.d_customFDSProps);
   }

   @Override
   public String toString() { return getName(); }

   // ICustomFDSPropsContainer

   @Override
   public void getCustomFDSTypes(Collection<String> types) { types.add("MATL"); }

   /**
    * The type argument is ignored, because MATL is the only type listed.
    */
   @Override
   public CustomFDSProps getCustomFDSProps(String type) { return d_customFDSProps; }

   @Override
   public void setCustomFDSProps(String type, CustomFDSProps props)
   {
      // There is no equality check here, so every call fires changedEvt.
      d_customFDSProps = props;
      changedEvt();
   }

   // IDirectDependent: the residues of the pyrolysis reactions

   @Override
   public void takeDepSnapshot(DepList list)
   {
      if (d_pyrolysis == null) return;
      for (ReacByproducts b : d_pyrolysis.getByproducts())
      {
         // A reaction's residues may be materials or species (ExSpec). Both kinds are recorded as
         // weak links for every reaction.
         list.add(DLink.WEAK, b.getResidueTypes(Material.class));
         list.add(DLink.WEAK, b.getResidueTypes(ExSpec.class));
      }
   }

   @Override
   public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> replacements)
   {
      // The replacement candidates are filtered by the kind of the dependency, through
      // Util.keepIfNullOr with Material or ExSpec.
      if (dep instanceof Material)
         Util.keepIfNullOr(replacements, Material.class);
      else if (dep instanceof ExSpec)
         Util.keepIfNullOr(replacements, ExSpec.class);
   }

   @Override
   public Task taskReplaceDep(IPyroObject oldDep, IPyroObject newDep)
   {
      // Returns the empty task when there is no pyrolysis or when the old record is not a
      // NamedPyroObject, the type replaceResidue takes.
      if (d_pyrolysis == null || !(oldDep instanceof NamedPyroObject)) return EmptyTask.INSTANCE;
      // The new pyrolysis is built right away but is only set when the task runs. The task is
      // given both the old and the new value.
      IPyrolysis replaced = d_pyrolysis.replaceResidue((NamedPyroObject) oldDep, (NamedPyroObject) newDep);
      return new AReplaceRefTask<IPyrolysis>(d_pyrolysis, replaced) {
         @Override
         protected void set(IPyrolysis ref) { setPyrolysis(ref); }
      };
   }

   /**
    * Changes inside a dependency need no work here, so the empty task is returned.
    */
   @Override
   public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) { return EmptyTask.INSTANCE; }
}
