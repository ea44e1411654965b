/*
 * Registers Corr as the only object type this renderer takes; all other behaviour is inherited
 * from AEvacObjRenderer.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.evac.Corr;

/**
 * Writes FDS+EVAC CORR records.
 */
public class CorrRenderer extends AEvacObjRenderer
{
   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
      types.add(Corr.class);
   }
}
