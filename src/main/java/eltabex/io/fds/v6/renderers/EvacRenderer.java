/*
 * Registers Evac as the only object type this renderer takes; all other behaviour is inherited
 * from AEvacObjRenderer.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.evac.Evac;

/**
 * Writes FDS+EVAC EVAC records.
 */
public class EvacRenderer extends AEvacObjRenderer
{
   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
      types.add(Evac.class);
   }
}
