/*
 * Pairs a single zone path with its maximum pressure as an immutable value with field-based
 * equality and hashing.
 */
package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Class to hold ONE duct path together with its maximum pressure.
 */
public class AirDuct implements Serializable {
   static final long serialVersionUID = 1L;

   public final ZonePath d_ductPath;
   public final UnitDouble d_maxPressure;

   public AirDuct(ZonePath ductPath, UnitDouble maxPressure) {
      d_ductPath = ductPath;
      d_maxPressure = maxPressure;
   }

   public int hashCode() {
      int hash = 7;
      hash = hash*31+theUtil.hashCode(d_ductPath);
      hash = hash*31+theUtil.hashCode(d_maxPressure);
      return hash;
   }

   public boolean equals(Object obj) {
      // The same reference matches at once; otherwise pressure is compared before the path, and
      // both fields of this instance must be non-null.
      return (this == obj) || (obj instanceof AirDuct 
            && d_maxPressure.equals(((AirDuct)obj).d_maxPressure)
            && d_ductPath.equals(((AirDuct)obj).d_ductPath));
   }
}
