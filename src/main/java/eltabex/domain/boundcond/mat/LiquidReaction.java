/*
 * Describes a liquid's evaporation as a pair of immutable values: a Rate, which holds only the
 * boiling temperature, and the byproducts the reaction leaves. Both classes compare by value over
 * all their fields. A reaction rebuilt from the same rate and byproducts is therefore equal to the
 * old one, so Material.setPyrolysis can skip a rebuilt pyrolysis that did not change.
 */
package eltabex.domain.boundcond.mat;

import java.io.Serializable;

import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * The evaporation of a liquid material. Immutable.
 */
public class LiquidReaction implements Serializable {
   static final long serialVersionUID = 1L;

   /** The evaporation rate, set by the boiling temperature (FDS BOILING_TEMPERATURE). */
   public static class Rate implements Serializable {
      static final long serialVersionUID = 1L;

      public final UnitDouble d_boilingTemp;

      public Rate() {
         this(SIUS.newud(100, 1));
      }

      public Rate(UnitDouble boilingTemp) {
         d_boilingTemp = boilingTemp;
      }

      @Override
      public boolean equals(Object o) {
         // Two rates are equal exactly when their boiling temperatures are, and hashCode below
         // uses only that value to match.
         return o instanceof Rate && theUtil.equal(d_boilingTemp, ((Rate) o).d_boilingTemp);
      }

      @Override
      public int hashCode() {
         return theUtil.hashCode(d_boilingTemp);
      }
   }

   public final Rate d_rate;
   public final ReacByproducts d_byproducts;

   /** Boils at 100 °C leaving nothing, with no heat of vaporization. */
   public LiquidReaction() {
      this(new Rate(), new ReacByproducts(new ReacByproducts()));
   }

   /**
    * Takes both parts as given. LiquidPyrolysis.replaceResidue uses this to keep the old rate
    * while swapping in new byproducts.
    */
   public LiquidReaction(Rate rate, ReacByproducts byproducts) {
      d_rate = rate;
      d_byproducts = byproducts;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof LiquidReaction && theUtil.equal(d_rate, ((LiquidReaction) o).d_rate)
            && theUtil.equal(d_byproducts, ((LiquidReaction) o).d_byproducts);
   }

   @Override
   public int hashCode() {
      return theUtil.hashCode(d_rate) * 31 + theUtil.hashCode(d_byproducts);
   }
}
