package eltabex.io.fds;

import eltabex.domain.IPyroObject;

/**
 * Accepts the objects that go into the FDS file: enabled, with every group above them enabled.
 */
public class FDSEnabledFilter extends EnabledFilter
{
   @Override
   public boolean test(Object o) {
      // Walks up the parents, and any disabled one rejects. A non-model parent passes and ends the
      // walk.
      for (Object p = o; p != null; p = ((IPyroObject) p).getParent()) {
         if (!super.test(p)) {
            return false;
         }
         if (!(p instanceof IPyroObject)) {
            break;
         }
      }
      return true;
   }
}
