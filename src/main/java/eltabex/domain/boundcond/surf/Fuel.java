/*
 * Groups the combustion reaction types; Fuel itself holds no state and only encloses them. An
 * IReaction is either a stateless MaterialReac or a ManualReac holding a heat release, an ignition
 * rule and an optional heat of vaporization. The ignition is either immediate or triggered at a
 * temperature. Every type is immutable, and the stateless types base equality and hash on their
 * type alone.
 */
package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Contains all the reaction classes and fuel classes holding the combustion
 * properties.
 */
public class Fuel implements Serializable {
   static final long serialVersionUID = 1L;

   public interface IReaction extends Serializable {
   }

   /**
    * Stateless, so equality and hashCode are by type alone.
    */
   public static class MaterialReac implements IReaction {
      static final long serialVersionUID = 1L;

      public int hashCode() {
         return MaterialReac.class.hashCode();
      }

      public boolean equals(Object obj) {
         return obj instanceof MaterialReac;
      }
   }

   public static class ManualReac implements IReaction {
      static final long serialVersionUID = 1L;

      public final HeatRelease d_heatRelease;
      public final IIgnition d_ignition;

      /**
       * Can be null
       */
      public final UnitDouble d_heatOfVap;

      public ManualReac() {
         // The default reaction uses a default HeatRelease, a zero heat of vaporization (not null)
         // and immediate ignition.
         this(new HeatRelease(), SIUS.newud(0, 46), new ImmediateIgnite());
      }

      public ManualReac(HeatRelease heatRelease, UnitDouble heatOfVap, IIgnition ignition) {
         d_heatRelease = heatRelease;
         d_heatOfVap   = heatOfVap;
         d_ignition    = ignition;
      }

      public int hashCode() {
         int hash = 7;
         hash = hash*31+theUtil.hashCode(d_heatRelease);
         hash = hash*31+theUtil.hashCode(d_ignition);
         hash = hash*31+theUtil.hashCode(d_heatOfVap);
         return hash;
      }

      public boolean equals(Object obj) {
         if (!(obj instanceof ManualReac)) return false;
         ManualReac oth = (ManualReac) obj;
         // Heat release and ignition of this instance must be non-null; heat of vaporization is
         // null-checked explicitly, so two nulls match and a null never matches a value.
         return d_heatRelease.equals(oth.d_heatRelease)
             && d_ignition.equals(oth.d_ignition)
             && ((d_heatOfVap == null)
                ? oth.d_heatOfVap == null
                : d_heatOfVap.equals(oth.d_heatOfVap));
      }


      public interface IIgnition extends Serializable {
      }

      /**
       * Stateless, with equality and hash by type only.
       */
      public static class ImmediateIgnite implements IIgnition {
         static final long serialVersionUID = 1L;

         public int hashCode() {
            return ImmediateIgnite.class.hashCode();
         }

         public boolean equals(Object obj) {
            return obj instanceof ImmediateIgnite;
         }

      }

      public static class TemperatureIgnite implements IIgnition {
         static final long serialVersionUID = 1L;

         public final UnitDouble d_temperature;

         public TemperatureIgnite() {
            this(new UnitDouble(5000d, SI.CELSIUS));
         }

         public TemperatureIgnite(UnitDouble temp) {
            d_temperature = temp;
         }

         public int hashCode() {
            int hash = 7;
            hash = hash*31+theUtil.hashCode(d_temperature);
            return hash;
         }

         public boolean equals(Object obj) {
            // Temperatures match only through UnitDouble.equals, so d_temperature of this instance
            // must be non-null.
            return obj instanceof TemperatureIgnite
                && d_temperature.equals(((TemperatureIgnite)obj).d_temperature);
         }
      }
   }
}
