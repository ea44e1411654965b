/*
 * Registers Entr as the only object type this renderer takes; all other behaviour is inherited
 * from AEvacObjRenderer.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.evac.Entr;

/**
 * Writes FDS+EVAC ENTR records.
 */
public class EntrRenderer extends AEvacObjRenderer
{
   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
      types.add(Entr.class);
   }
}
