/*
 * Registers Evho as the only object type this renderer takes; all other behaviour is inherited
 * from AEvacObjRenderer.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.evac.Evho;

/**
 * Writes FDS+EVAC EVHO records.
 */
public class EvhoRenderer extends AEvacObjRenderer
{
   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
      types.add(Evho.class);
   }
}
