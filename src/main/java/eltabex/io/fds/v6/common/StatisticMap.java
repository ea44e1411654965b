package eltabex.io.fds.v6.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps the statistic flags of measurement statistics to the FDS STATISTICS names of a DEVC.
 */
public class StatisticMap
{
   private static final Map<Integer, String> s_toFDS = new LinkedHashMap<>();
   private static final Map<String, Integer> s_toPyro = new LinkedHashMap<>();

   static {
      // Each flag is one bit, from 2^16 upward. Lookups match the whole flag, so a value with two
      // bits set maps to null.
      put(65536, "MIN");
      put(131072, "MAX");
      put(262144, "MEAN");
      put(524288, "VOLUME MEAN");
      put(1048576, "MASS MEAN");
      put(2097152, "VOLUME INTEGRAL");
      put(4194304, "AREA INTEGRAL");
      put(8388608, "SURFACE INTEGRAL");
      put(16777216, "TIME INTEGRAL");
   }

   /**
    * Both maps are filled here so that they stay inverse. Names are stored in upper case to match
    * the lookup in getPyroVal.
    */
   private static void put(int flag, String name) {
      s_toFDS.put(flag, name);
      s_toPyro.put(name, flag);
   }

   /** The FDS name of a statistic flag, or null. */
   public static String getFDSVal(Integer stat) {
      return s_toFDS.get(stat);
   }

   /** The statistic flag of an FDS name (any case), or null. */
   public static Integer getPyroVal(String fdsName) {
      return (fdsName == null) ? null : s_toPyro.get(fdsName.trim().toUpperCase());
   }
}
