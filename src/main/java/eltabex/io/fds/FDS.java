package eltabex.io.fds;

import eltabex.PyroMod;
import eltabex.io.fds.v6.parsers.FDS6Parser;
import eltabex.io.fds.v6.renderers.FDS6Renderer;

/**
 * FDS Primary interface.
 * Provides an interface to work with supported FDS versions.
 */
public class FDS  {
   // Supported FDS versions.
   public static final int V4 = 4;
   public static final int V5 = 5;
   public static final int V6 = 6;
   public static final int VUNKNOWN = -1;

   /**
    * Only FDS 6 has a parser; any other version, including V4, V5 and VUNKNOWN, yields null, so
    * callers must check the result.
    */
   public static FDSParser newParser(int fdsVersion) {
      switch(fdsVersion) {
         case FDS.V6:
            return new FDS6Parser();

         default:
            break;
      }

      return null;
   }

   /**
    * Renders with FDS 6, the only version a renderer exists for.
    */
   public static FDSRenderer newRenderer(PyroMod pm) {
      return newRenderer(pm, V6);
   }

   /**
    * Returns null for any version other than V6.
    */
   public static FDSRenderer newRenderer(PyroMod pm, int fdsVersion) {
      switch(fdsVersion) {
         // Only FDS 6 can be rendered.
         case FDS.V6:
            return new FDS6Renderer(pm);

         default:
            break;
      }

      return null;
   }
}
