/*
 * Pairs a heat-release amount with an extinction coefficient. The amount is a Type, a time-based
 * unit value whose concrete class is either HRRType or MLRType; their equals methods keep the two
 * unequal even with the same value and function. readObject migrates older streams read through
 * EltaBexObjectInputStream by rewrapping the extinction coefficient in SIUS.unit(21).
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Represents a heat release and its extinction coefficient. (Note: HRR = HeatReleaseRate)
 */
public class HeatRelease implements Serializable {
   static final long serialVersionUID = 1L;

   public final Type d_type;
   public final UnitDouble d_extingCoeff;

   public HeatRelease() {
      this(new HRRType(), new UnitDouble(0, SIUS.unit(21)));
   }

   public HeatRelease(Type type, UnitDouble extingCoeff) {
      d_type = type;
      d_extingCoeff = extingCoeff;
   }

   /**
    * Only streams read through EltaBexObjectInputStream carry a version; any other stream skips
    * the migration.
    */
   private void readObject(ObjectInputStream in)
         throws IOException, ClassNotFoundException {
      in.defaultReadObject();

      // streams before version 34 get their extinction coefficient re-wrapped in the extinction unit
      if ((in instanceof EltaBexObjectInputStream) && ((EltaBexObjectInputStream)in).getVersion() < 34) {
         // Only the bare number is kept and rewrapped, with no conversion: a stored 2.5 in any
         // unit becomes 2.5 in SIUS.unit(21). The field is final, so it is replaced through
         // Util.assignFinalField, and any failure aborts the read as IOException.
         double fVal = d_extingCoeff.getValueNoUnit();
         UnitDouble udExtCo = new UnitDouble(fVal, SIUS.unit(21));
         try {
            Util.assignFinalField(this, "d_extingCoeff", udExtCo);
         } catch (Exception e) {
            throw new IOException(e);
         }
      }

   }

   public int hashCode() {
      int hash = 7;
      hash = hash*31+theUtil.hashCode(d_type);
      hash = hash*31+theUtil.hashCode(d_extingCoeff);
      return hash;
   }


   public boolean equals(Object obj) {
      if (!(obj instanceof HeatRelease)) return false;
      HeatRelease oth = (HeatRelease)obj;
      // Both fields of this instance must be non-null; the d_type comparison defers to the
      // concrete subclass's equals.
      return d_type.equals(oth.d_type)
          && d_extingCoeff.equals(oth.d_extingCoeff);
   }


   public abstract static class Type extends TimeBasedValue<UnitDouble> {
      static final long serialVersionUID = 1L;

      public Type(UnitDouble val, TimeFunction func) {
         super(val, func);
      }

      public int hashCode() {
         int hash = 7;
         hash = hash*31+super.hashCode();
         return hash;
      }

      public boolean equals(Object obj) {
         // Adds a Type check on top of TimeBasedValue equality; each subclass then narrows it to
         // its own class.
         return (obj instanceof Type) && super.equals(obj);
      }
   }

   public static class HRRType extends Type {
      static final long serialVersionUID = -2937414973907714621L;

      public HRRType() {
         this(new UnitDouble(1e3, SIUS.unit(22)), TimeFunction.newDefault());
      }

      public HRRType(UnitDouble val, TimeFunction func) {
         super(val, func);
      }

      /**
       * The hash nests Type's: for a TimeBasedValue hash h, Type gives 217 + h, and this gives 217
       * + (217 + h) = 434 + h.
       */
      public int hashCode() {
         int hash = 7;
         hash = hash*31+super.hashCode();
         return hash;
      }

      public boolean equals(Object obj) {
         return (obj instanceof HRRType) && super.equals(obj);
      }
   }

   public static class MLRType extends Type {
      static final long serialVersionUID = 6552285593797687956L;

      public MLRType() {
         this(new UnitDouble(0, SIUS.unit(44)), TimeFunction.newDefault());
      }

      public MLRType(UnitDouble val, TimeFunction func) {
         super(val, func);
      }

      /**
       * With no hashCode override, an MLRType hashes as 217 + h through Type, which differs from
       * an HRRType with the same value and function.
       */
      public boolean equals(Object obj) {
         return (obj instanceof MLRType) && super.equals(obj);
      }
   }
}
