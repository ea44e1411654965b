/*
 * Describes an air flow as an immutable rate paired with a profile. Rate holds tanVelU, tanVelV, a
 * time function and an optional species injection list. ValRate adds a value, and its subclasses
 * NormalVel, TotalMassFlux and VolumeFlux differ only in their type and defaults, while
 * ExSpecMassFlux carries no value. The rate classes that hold or omit a value each assert which
 * injType their injection list may have. Profiles are either stateless (TopHatProf, ParabolicProf)
 * or parameterised (AtmosphericProf). Each equals override checks its own type with instanceof
 * before delegating upward, so instances of two different rate subclasses never compare equal.
 */
package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.domain.TimeFunction;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Represents an air flow: a rate together with a profile.
 */
public class AirFlow implements Serializable {
   static final long serialVersionUID = 1L;

   public final Rate d_rate;
   public final IProfile d_profile;

   /**
    * The default flow is a zero NormalVel with the default time function and no injection list,
    * under a top-hat profile.
    */
   public AirFlow() {
      this(new NormalVel(), new TopHatProf());
   }

   public AirFlow(Rate rate, IProfile prof) {
      d_rate = rate;
      d_profile = prof;
   }

   public int hashCode() {
      int hash = 7;
      hash = hash*31+theUtil.hashCode(d_rate);
      hash = hash*31+theUtil.hashCode(d_profile);
      return hash;
   }

   public boolean equals(Object obj) {
      if (!(obj instanceof AirFlow)) return false;
      AirFlow oth = (AirFlow) obj;
      // Both fields of this instance must be non-null; each is compared with its own class's
      // equals, so the rate and profile classes decide what matches.
      return d_rate.equals(oth.d_rate)
          && d_profile.equals(oth.d_profile);
   }

   /**
    * Represents ONE of the air flow rates.
    */
   public static class Rate implements Serializable {
      static final long serialVersionUID = 1L;

      public final UnitDouble tanVelU;
      public final UnitDouble tanVelV;
      public final TimeFunction func;
      /**
       * Null is allowed; ValRate and ExSpecMassFlux restrict its injType when assertions are
       * enabled.
       */
      public final SpecInjList specInj;

      public Rate(UnitDouble u, UnitDouble v, TimeFunction tf, SpecInjList inj) {
         tanVelU = u;
         tanVelV = v;
         func = tf;
         specInj = inj;
      }

      public int hashCode() {
         int hash = 7;
         hash = hash*31+theUtil.hashCode(tanVelU);
         hash = hash*31+theUtil.hashCode(tanVelV);
         hash = hash*31+theUtil.hashCode(func);
         hash = hash*31+theUtil.hashCode(specInj);
         return hash;
      }

      public boolean equals(Object obj) {
         if (!(obj instanceof Rate)) return false;
         Rate oth = (Rate) obj;
         // specInj is null in every default rate, so it is the only field compared through
         // theUtil.equal; the other three fields of this instance must be non-null.
         return tanVelU.equals(oth.tanVelU)
             && tanVelV.equals(oth.tanVelV)
             && func.equals(oth.func)
             && theUtil.equal(specInj, oth.specInj);
      }
   }

     /**
     * A Rate that also holds a value
     */
    public static abstract class ValRate extends Rate {
        static final long serialVersionUID = 1L;

        public final UnitDouble val;

        public ValRate(UnitDouble val, UnitDouble u, UnitDouble v,
                TimeFunction tf, SpecInjList inj) {
            super(u, v, tf, inj);
            // The check runs only when assertions are enabled (java -ea); without them any
            // injection list is accepted. It resolves to ValRate's own specInjValid, so only null
            // or a list with injType 1 passes.
            assert specInjValid(inj);

            this.val = val;
        }

        /**
         * hashCode is inherited from Rate, so val does not feed the hash; two rates that differ
         * only in val hash alike but stay unequal, which keeps equals and hashCode consistent.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof ValRate)) return false;
            ValRate oth = (ValRate) obj;
            return super.equals(obj)
                && val.equals(oth.val);
        }

        /**
         * Accepts no list, or a list whose injType is 1; ExSpecMassFlux has its own check, which
         * requires 0 instead.
         */
        public static boolean specInjValid(SpecInjList inj) {
            return (inj == null)
               || (inj.injType == 1);
        }
    }

    /**
     * Profile of an air flow.
     */
    public interface IProfile extends Serializable {
    }

    /**
     * Stateless, so any two instances are equal; all instances share one hash.
     */
    public static class TopHatProf implements IProfile {
        static final long serialVersionUID = 1L;

        public TopHatProf() {}

        public boolean equals(Object obj) {
            return (obj instanceof TopHatProf);
        }

        public int hashCode() {
            return TopHatProf.class.hashCode();
        }
    }

    /**
     * Same as the top-hat profile: equality by type only, with one shared hash.
     */
    public static class ParabolicProf implements IProfile {
        static final long serialVersionUID = 1L;

        public ParabolicProf() {}

        public boolean equals(Object obj) {
            return (obj instanceof ParabolicProf);
        }

        public int hashCode() {
            return ParabolicProf.class.hashCode();
        }
    }

     /**
     * Representation of the Atmospheric profile.
     */
    public static class AtmosphericProf implements IProfile {
        static final long serialVersionUID = 1L;

        public final double d_exponent;
        public final UnitDouble d_origin;

        public AtmosphericProf() {
            this(0.3d, new UnitDouble(10d, SI.METER));
        }

        public AtmosphericProf(double expt, UnitDouble uzo) {
            d_exponent = expt;
            d_origin = uzo;
        }

        public int hashCode() {
            int hash = 7;
            hash = hash*31+theUtil.hashCode(d_exponent);
            hash = hash*31+theUtil.hashCode(d_origin);
            return hash;
        }

        /**
         * The exponent is compared as a raw double and the origin with its own equals, so d_origin
         * of this instance must be non-null.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof AtmosphericProf)) return false;
            AtmosphericProf oth = (AtmosphericProf) obj;
            return d_exponent == oth.d_exponent
               && d_origin.equals(oth.d_origin);
        }
    }

    /**
     * Rate given as a normal velocity.
     */
    public static class NormalVel extends ValRate {
        static final long serialVersionUID = 1L;

        public NormalVel() {
            // All three values start at zero with the same SIUS unit argument, along with the
            // default time function and no injection list.
            this(SIUS.newud(0, 8),
                 SIUS.newud(0, 8),
                 SIUS.newud(0, 8),
                 TimeFunction.newDefault(), null);
        }

        public NormalVel(UnitDouble vel, UnitDouble u, UnitDouble v,
                         TimeFunction tf, SpecInjList inj) {
            super(vel, u, v, tf, inj);
        }

        public boolean equals(Object obj) {
            return (obj instanceof NormalVel) && super.equals(obj);
        }
    }

    /**
     * Rate given as a total mass flux.
     */
    public static class TotalMassFlux extends ValRate {
        static final long serialVersionUID = 1L;

        public TotalMassFlux() {
            // Unlike its siblings, this calls super directly; the value uses a different SIUS unit
            // argument from u and v.
            super(SIUS.newud(0, 45),
                  SIUS.newud(0, 8),
                  SIUS.newud(0, 8),
                  TimeFunction.newDefault(), null);
        }

        public TotalMassFlux(UnitDouble val, UnitDouble u, UnitDouble v,
                             TimeFunction tf, SpecInjList inj) {
            super(val, u, v, tf, inj);
        }

        public boolean equals(Object obj) {
            return (obj instanceof TotalMassFlux) && super.equals(obj);
        }
    }

    /**
     * Rate given as a volume flux.
     */
    public static class VolumeFlux extends ValRate {
        static final long serialVersionUID = 1L;

        public VolumeFlux() {
            this(SIUS.newud(0, 24),
                 SIUS.newud(0, 8),
                 SIUS.newud(0, 8),
                 TimeFunction.newDefault(), null);
        }

        public VolumeFlux(UnitDouble val, UnitDouble u, UnitDouble v,
                         TimeFunction tf, SpecInjList inj) {
            super(val, u, v, tf, inj);
        }

        public boolean equals(Object obj) {
            return (obj instanceof VolumeFlux) && super.equals(obj);
        }
    }

    /**
     * A Rate with no value of its own, whose injection list, if present, must have injType 0; it
     * extends Rate directly rather than ValRate.
     */
    public static class ExSpecMassFlux extends Rate {
        static final long serialVersionUID = 1L;

        public ExSpecMassFlux() {
            this(SIUS.newud(0, 8),
                 SIUS.newud(0, 8),
                 TimeFunction.newDefault(), null);
        }

        public ExSpecMassFlux(UnitDouble u, UnitDouble v,
                              TimeFunction tf, SpecInjList inj) {
            super(u, v, tf, inj);
            // Runs only with assertions enabled and resolves to this class's specInjValid, which
            // requires injType 0.
            assert specInjValid(inj);
        }

        public int hashCode() {
            int hash = 7;
            // Multiplies by 41 instead of 31, so for a Rate hash h the result is 287 + h; equal
            // instances still hash alike, because equality needs equal Rate fields.
            hash = hash*41+super.hashCode();
            return hash;
        }

        public boolean equals(Object obj) {
            return (obj instanceof ExSpecMassFlux) && super.equals(obj);
        }

        public static boolean specInjValid(SpecInjList inj) {
            return (inj == null)
               || (inj.injType == 0);
        }
    }
}
