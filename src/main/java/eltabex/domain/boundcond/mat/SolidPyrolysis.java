/*
 * Holds a solid's list of SolidReaction values plus an optional heat of combustion, and answers
 * the IPyrolysis queries over them. The list is copied in, and only read-only views or fresh lists
 * are handed out, so an instance never changes. replaceResidue builds a new instance whose
 * reactions keep their rates and get rewritten byproducts.
 */
package eltabex.domain.boundcond.mat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eltabex.domain.NamedPyroObject;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Pyrolysis of a solid: any number of decomposition reactions. Immutable.
 */
public class SolidPyrolysis implements IPyrolysis {
   static final long serialVersionUID = 1L;

   /** Heat of combustion of the gases released; null when not given. */
   public final UnitDouble d_heatOfCombustion;
   private final List<SolidReaction> d_reactions;

   /** No reactions (the material does not decompose). */
   public SolidPyrolysis() {
      this(null, Collections.<SolidReaction>emptyList());
   }

   public SolidPyrolysis(UnitDouble heatOfCombustion, List<SolidReaction> reactions) {
      d_heatOfCombustion = heatOfCombustion;
      // Copies the caller's list so later changes to it do not reach this object; reactions must
      // not be null.
      d_reactions = new ArrayList<>(reactions);
   }

   public List<SolidReaction> getReactions() {
      return Collections.unmodifiableList(d_reactions);
   }

   @Override
   public List<ReacByproducts> getByproducts() {
      // One entry per reaction, in reaction order, so index i of the result belongs to reaction i.
      List<ReacByproducts> rv = new ArrayList<>(d_reactions.size());
      for (SolidReaction r : d_reactions)
         rv.add(r.d_byproducts);
      return rv;
   }

   @Override
   public IPyrolysis replaceResidue(NamedPyroObject old, NamedPyroObject repl) {
      // Every reaction is rebuilt, even one without old. For example, replacing a char residue
      // with null drops char from each reaction that lists it and leaves the rest equal in value.
      List<SolidReaction> reactions = new ArrayList<>(d_reactions.size());
      for (SolidReaction r : d_reactions)
         reactions.add(new SolidReaction(r.d_rate, r.d_byproducts.replaceResidue(old, repl)));
      return new SolidPyrolysis(d_heatOfCombustion, reactions);
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof SolidPyrolysis && theUtil.equal(d_heatOfCombustion, ((SolidPyrolysis) o).d_heatOfCombustion)
            && d_reactions.equals(((SolidPyrolysis) o).d_reactions);
   }

   @Override
   public int hashCode() {
      return theUtil.hashCode(d_heatOfCombustion) * 31 + d_reactions.hashCode();
   }
}
