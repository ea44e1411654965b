/*
 * Pairs a reaction rate with the ReacByproducts it yields, as immutable values compared field by
 * field. Rate holds the two exponents, the threshold temperature and one ISpecification. That
 * specification is either AESpec, which gives A and E directly, or RefSpec, from which they are
 * derived. Code that reads d_spec must test which kind it holds, as toString does.
 */
package eltabex.domain.boundcond.mat;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * One decomposition reaction of a solid material: its rate and byproducts. Immutable.
 */
public class SolidReaction implements Serializable {
   static final long serialVersionUID = 1L;

   /**
    * The reaction rate: (rho_s/rho_s0)^n_s A exp(-E/RT) max(0, T-T_thr)^n_t, with A and E given
    * directly or derived from a reference temperature.
    */
   public static class Rate implements Serializable {
      static final long serialVersionUID = 1L;

      /** How A and E are given. */
      public static interface ISpecification extends Serializable {
      }

      /** A and E given directly (FDS A, E). */
      public static class AESpec implements ISpecification {
         static final long serialVersionUID = 1L;

         public final UnitDouble d_a;
         public final UnitDouble d_e;

         public AESpec() {
            // Defaults are an A of 1.0e13 and an E of 1.5e5, each in the SIUS unit its second
            // argument selects.
            this(SIUS.newud(1.0e13, 50), SIUS.newud(1.5e5, 54));
         }

         public AESpec(UnitDouble a, UnitDouble e) {
            d_a = a;
            d_e = e;
         }

         @Override
         public boolean equals(Object o) {
            return o instanceof AESpec && theUtil.equal(d_a, ((AESpec) o).d_a) && theUtil.equal(d_e, ((AESpec) o).d_e);
         }

         @Override
         public int hashCode() {
            return theUtil.hashCode(d_a) * 31 + theUtil.hashCode(d_e);
         }
      }

      /** A and E derived from the peak (FDS REFERENCE_TEMPERATURE, PYROLYSIS_RANGE, HEATING_RATE). */
      public static class RefSpec implements ISpecification {
         static final long serialVersionUID = 1L;

         public final UnitDouble d_refTemp;
         public final UnitDouble d_pyrolysisRange;
         public final UnitDouble d_heatingRate;

         public RefSpec() {
            // Defaults are a reference temperature of 300, a pyrolysis range of 80 and a heating
            // rate of 5, each in the unit its second argument selects.
            this(SIUS.newud(300, 1), SIUS.newud(80, 1), SIUS.newud(5, 74));
         }

         public RefSpec(UnitDouble refTemp, UnitDouble pyrolysisRange, UnitDouble heatingRate) {
            d_refTemp = refTemp;
            d_pyrolysisRange = pyrolysisRange;
            d_heatingRate = heatingRate;
         }

         @Override
         public boolean equals(Object o) {
            if (!(o instanceof RefSpec))
               return false;
            RefSpec r = (RefSpec) o;
            return theUtil.equal(d_refTemp, r.d_refTemp) && theUtil.equal(d_pyrolysisRange, r.d_pyrolysisRange)
                  && theUtil.equal(d_heatingRate, r.d_heatingRate);
         }

         @Override
         public int hashCode() {
            return (theUtil.hashCode(d_refTemp) * 31 + theUtil.hashCode(d_pyrolysisRange)) * 31 + theUtil.hashCode(d_heatingRate);
         }
      }

      /** n_s (FDS N_S). */
      public final double d_massFracExponent;
      /** n_t (FDS N_T). */
      public final double d_tempExponent;
      /** T_thr (FDS THRESHOLD_TEMPERATURE); null when not given. */
      public final UnitDouble d_thresholdTemp;
      /**
       * Holds either an AESpec or a RefSpec; Rate itself computes neither A nor E from it.
       */
      public final ISpecification d_spec;

      /** First order, no threshold, given by a reference temperature. */
      public Rate() {
         // Sets n_s to 1 and n_t to 0, with a threshold value of -273.15 and a default RefSpec.
         this(1, 0, SIUS.newud(-273.15, 1), new RefSpec());
      }

      public Rate(double massFracExponent, double tempExponent, UnitDouble thresholdTemp, ISpecification spec) {
         d_massFracExponent = massFracExponent;
         d_tempExponent = tempExponent;
         d_thresholdTemp = thresholdTemp;
         d_spec = spec;
      }

      @Override
      public boolean equals(Object o) {
         if (!(o instanceof Rate))
            return false;
         Rate r = (Rate) o;
         // Exponents compare with ==, so any rounding difference makes two Rates unequal. An
         // AESpec never equals a RefSpec, since each equals first tests its own class.
         return d_massFracExponent == r.d_massFracExponent && d_tempExponent == r.d_tempExponent
               && theUtil.equal(d_thresholdTemp, r.d_thresholdTemp) && theUtil.equal(d_spec, r.d_spec);
      }

      @Override
      public int hashCode() {
         // Leaves out d_thresholdTemp; equal Rates still hash alike, because this hashes only a
         // subset of what equals compares.
         return (Double.hashCode(d_massFracExponent) * 31 + Double.hashCode(d_tempExponent)) * 31 + theUtil.hashCode(d_spec);
      }
   }

   public final Rate d_rate;
   public final ReacByproducts d_byproducts;

   /**
    * Stores both values as given; the reaction is only as immutable as the Rate and ReacByproducts
    * it holds.
    */
   public SolidReaction(Rate rate, ReacByproducts byproducts) {
      d_rate = rate;
      d_byproducts = byproducts;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof SolidReaction && theUtil.equal(d_rate, ((SolidReaction) o).d_rate)
            && theUtil.equal(d_byproducts, ((SolidReaction) o).d_byproducts);
   }

   @Override
   public int hashCode() {
      return theUtil.hashCode(d_rate) * 31 + theUtil.hashCode(d_byproducts);
   }

   /** The text shown in the material's reaction list. */
   @Override
   public String toString() {
      // A RefSpec reaction is labelled with its reference temperature, formatted with %s so the
      // UnitDouble's own toString supplies the text. Any other specification, AESpec included,
      // gets the fixed localized label.
      return d_rate.d_spec instanceof Rate.RefSpec
            ? String.format(Intl.intl("Reaction (reference temperature %s)"), ((Rate.RefSpec) d_rate.d_spec).d_refTemp)
            : Intl.intl("Reaction (A, E)");
   }
}
