package eltabex.domain.boundcond.mat;

import java.util.Collections;
import java.util.List;

import eltabex.domain.NamedPyroObject;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Pyrolysis of a liquid: one evaporation reaction. Immutable.
 */
public class LiquidPyrolysis implements IPyrolysis {
   static final long serialVersionUID = 1L;

   /** Heat of combustion of the vapor; null when not given. */
   public final UnitDouble d_heatOfCombust;
   public final LiquidReaction d_reaction;
   /** Initial vapor flux of older models (no longer written; moved to the custom properties on load). */
   @Deprecated
   public UnitDouble d_iniVaporFlux;

   public LiquidPyrolysis() {
      // Default: no heat of combustion, and a reaction that boils at 100 °C and leaves nothing.
      this(null, new LiquidReaction());
   }

   public LiquidPyrolysis(UnitDouble heatOfCombust, LiquidReaction reaction) {
      d_heatOfCombust = heatOfCombust;
      d_reaction = reaction;
   }

   @Override
   public List<ReacByproducts> getByproducts() {
      // There is one reaction, so this is always a one-element list, and the list cannot be
      // modified.
      return Collections.singletonList(d_reaction.d_byproducts);
   }

   @Override
   public IPyrolysis replaceResidue(NamedPyroObject old, NamedPyroObject repl) {
      // Builds new objects rather than changing this one; the rate is reused as is.
      return new LiquidPyrolysis(d_heatOfCombust,
            new LiquidReaction(d_reaction.d_rate, d_reaction.d_byproducts.replaceResidue(old, repl)));
   }

   @Override
   public boolean equals(Object o) {
      // d_iniVaporFlux takes no part in equality or in the hash.
      return o instanceof LiquidPyrolysis && theUtil.equal(d_heatOfCombust, ((LiquidPyrolysis) o).d_heatOfCombust)
            && theUtil.equal(d_reaction, ((LiquidPyrolysis) o).d_reaction);
   }

   @Override
   public int hashCode() {
      return theUtil.hashCode(d_heatOfCombust) * 31 + theUtil.hashCode(d_reaction);
   }
}
