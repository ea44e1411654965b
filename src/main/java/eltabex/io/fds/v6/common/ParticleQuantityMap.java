package eltabex.io.fds.v6.common;

import java.util.Arrays;
import java.util.List;

/**
 * Maps the particle colouring properties (0 temperature, 1 diameter, 2 velocity, 3 mass, 4 age)
 * to the FDS QUANTITIES of a PART.
 */
public class ParticleQuantityMap
{
   /**
    * A name's position in this list is its property code, so reordering the list changes every
    * code.
    */
   private static final List<String> FDS_NAMES = Arrays.asList(
      "PARTICLE TEMPERATURE", "PARTICLE DIAMETER", "PARTICLE VELOCITY", "PARTICLE MASS", "PARTICLE AGE");

   /** The property code of an FDS quantity (any case), or null. */
   public static Integer getPyroVal(String fdsName) {
      // The name is trimmed and upper-cased before lookup, so " particle mass " gives 3.
      int ix = (fdsName == null) ? -1 : FDS_NAMES.indexOf(fdsName.trim().toUpperCase());
      return (ix < 0) ? null : ix;
   }

   /** The FDS quantity of a property code, or null. */
   public static String getFDSVal(Integer code) {
      return (code == null || code < 0 || code >= FDS_NAMES.size()) ? null : FDS_NAMES.get(code);
   }
}
