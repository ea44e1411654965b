package eltabex.domain.boundcond.mat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eltabex.domain.ExSpec;
import eltabex.domain.NamedPyroObject;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * What one pyrolysis reaction yields (FDS NU_MATL/MATL_ID, NU_SPEC/SPEC_ID) and its heat of
 * reaction (negative when exothermic). Immutable.
 */
public class ReacByproducts implements Serializable {
   static final long serialVersionUID = 1L;

   /** One residue: a material or a species, with its yield. */
   public static class Residue implements Serializable {
      static final long serialVersionUID = 1L;

      public final double d_fraction;
      public final NamedPyroObject d_type;

      public Residue(double fraction, NamedPyroObject type) {
         d_fraction = fraction;
         d_type = type;
      }

      @Override
      public boolean equals(Object o) {
         // Residue types compare by identity, so two residues match only when they name the very
         // same object, not merely an equal one.
         return o instanceof Residue && ((Residue) o).d_fraction == d_fraction && ((Residue) o).d_type == d_type;
      }

      @Override
      public int hashCode() {
         // Uses the identity hash of the type, to agree with the identity comparison in equals.
         return Double.hashCode(d_fraction) * 31 + System.identityHashCode(d_type);
      }
   }

   /** Heat of reaction; null when not given. */
   public final UnitDouble d_heat;
   private final List<Residue> d_residues;

   /** No residues, no heat of reaction. */
   public ReacByproducts() {
      this(Collections.<Residue>emptyList(), null);
   }

   public ReacByproducts(List<Double> matFracs, List<Material> mats, List<Double> specFracs, List<ExSpec> specs, UnitDouble heat) {
      d_heat = heat;
      // Materials go in first, then species, the order getResidues promises. matFracs and
      // specFracs must be at least as long as mats and specs, or get throws
      // IndexOutOfBoundsException.
      d_residues = new ArrayList<>(mats.size() + specs.size());
      for (int i = 0; i < mats.size(); i++)
         d_residues.add(new Residue(matFracs.get(i), mats.get(i)));
      for (int i = 0; i < specs.size(); i++)
         d_residues.add(new Residue(specFracs.get(i), specs.get(i)));
   }

   /** A copy of other whose missing heat of reaction is taken as 0. */
   public ReacByproducts(ReacByproducts other) {
      // Goes through the private constructor, which copies the residue list, so the copy never
      // shares its list with other.
      this(other.d_residues, other.d_heat != null ? other.d_heat : SIUS.newud(0, 46));
   }

   private ReacByproducts(List<Residue> residues, UnitDouble heat) {
      // Copied so a later change to the caller's list cannot alter this immutable object.
      d_residues = new ArrayList<>(residues);
      d_heat = heat;
   }

   /** The residues, materials first, then species. */
   public List<Residue> getResidues() {
      // A read-only view; changes must go through replaceResidue, which returns a new object.
      return Collections.unmodifiableList(d_residues);
   }

   /** The residues of one kind (Material or ExSpec). */
   public <T extends NamedPyroObject> List<T> getResidueTypes(Class<T> type) {
      List<T> rv = new ArrayList<>();
      for (Residue r : d_residues)
         if (type.isInstance(r.d_type))
            rv.add(type.cast(r.d_type));
      return rv;
   }

   /** A copy in which residue old is replaced by repl (dropped when repl is null). */
   public ReacByproducts replaceResidue(NamedPyroObject old, NamedPyroObject repl) {
      List<Residue> residues = new ArrayList<>(d_residues.size());
      for (Residue r : d_residues) {
         // Matched by identity: every residue naming old is replaced in place, keeping its
         // fraction and its position in the list.
         if (r.d_type != old)
            residues.add(r);
         else if (repl != null)
            residues.add(new Residue(r.d_fraction, repl));
      }
      return new ReacByproducts(residues, d_heat);
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof ReacByproducts && theUtil.equal(d_heat, ((ReacByproducts) o).d_heat)
            && d_residues.equals(((ReacByproducts) o).d_residues);
   }

   @Override
   public int hashCode() {
      return theUtil.hashCode(d_heat) * 31 + d_residues.hashCode();
   }
}
