/*
 * Holds the model's Material records as a Composite; the no-argument constructor names the list
 * with the localized text "Materials".
 */
package eltabex.domain.boundcond.mat;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's materials (FDS MATL), in order.
 */
public class MaterialManager extends Composite<Material>
{
   static final long serialVersionUID = 1L;

   public MaterialManager()
   {
      this(Intl.intl("Materials"));
   }

   public MaterialManager(String name)
   {
      super(name, Material.class);
   }
}
