package eltabex.io.fds;

import java.util.function.Predicate;

import eltabex.domain.IPyroObject;

/**
 * Accepts objects that are enabled; anything that isn't a model object passes.
 */
public class EnabledFilter implements Predicate<Object>
{
   @Override
   public boolean test(Object o) {
      // Null and non-model objects pass; model objects pass only when enabled.
      return !(o instanceof IPyroObject) || ((IPyroObject) o).isEnabled();
   }
}
