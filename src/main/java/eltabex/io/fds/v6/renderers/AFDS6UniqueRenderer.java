package eltabex.io.fds.v6.renderers;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.io.fds.IFDSRecordRenderer;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Base for renderers whose records carry IDs unique in the file: they share a name map, and an
 * object listed more than once is rendered once.
 */
public abstract class AFDS6UniqueRenderer extends AFDS6Renderer
{
   private final FDSNameMap d_nameMap;

   protected AFDS6UniqueRenderer(FDSNameMap nameMap) {
      d_nameMap = nameMap;
   }

   protected FDSNameMap getNameMap() {
      return d_nameMap;
   }

   @Override
   public boolean render(IFDSRecordRenderer renderer, Collection<? extends IPyroObject> objs) {
      // Objects listed more than once are rendered once, in their first order.
      Set<IPyroObject> unique = new LinkedIdentityHashSet<>();
      unique.addAll(objs);
      return super.render(renderer, unique);
   }
}
