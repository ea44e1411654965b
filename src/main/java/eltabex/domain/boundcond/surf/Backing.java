package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Abstraction for the way in which the rightmost wall-piece is backed
 */
public abstract class Backing implements Serializable {
   static final long serialVersionUID = 1L;

   /**
    * Shared instances; equality goes by type, so new instances still match them.
    */
   public static final Backing EXPOSED = new Exposed();
   public static final Backing INSULATED = new Insulated();

   /**
    * Returns a fresh air gap with no air temperature rather than a shared constant.
    */
   public static Backing newDefault() {
      return new AirGap();
   }


   /**
    * Equality is by type only, and hashCode is by type too, so equal instances hash alike.
    */
   public static class Exposed extends Backing {
      static final long serialVersionUID = 1L;

      public Exposed() {}

      public int hashCode() {
         return Exposed.class.hashCode();
      }

      public boolean equals(Object obj) {
         return (obj instanceof Exposed);
      }
   }

   public static class Insulated extends Backing {
      static final long serialVersionUID = 1L;

      public Insulated() {}

      public int hashCode() {
         return Insulated.class.hashCode();
      }

      public boolean equals(Object obj) {
         return (obj instanceof Insulated);
      }
   }

   public static class AirGap extends Backing {
      static final long serialVersionUID = 1L;

      /**
       * Null unless an air temperature is given
       */
      public final UnitDouble d_airTemp;

      public AirGap() {
         this(null);
      }

      public AirGap(UnitDouble airTemp) {
         d_airTemp = airTemp;
      }

      public int hashCode() {
         int hash = 7;
         hash = hash*31+theUtil.hashCode(d_airTemp);
         return hash;
      }

      public boolean equals(Object obj) {
         // Two gaps without a temperature are equal; either side may be null.
         return (obj instanceof AirGap)
            && theUtil.equal(d_airTemp, ((AirGap)obj).d_airTemp);
      }

   }
}
