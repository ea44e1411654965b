/*
 * Writes each ProfRec as one PROF record with ID, QUANTITY, XYZ location and IOR, then passes it
 * to the record renderer. The quantity map fills QUANTITY first; for a material-density profile,
 * QUANTITY is then set again from the material renderer, so the MATL ID used here matches the one
 * on that material's record.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.output.ProfRec;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.QuantityMap;

/**
 * Writes wall profiles as PROF records; a material density profile names the material by its MATL
 * ID.
 */
public class ProfRenderer extends AFDS6Renderer
{
   private final QuantityMap d_quantityMap;
   private final MaterialRenderer d_matRenderer;

   public ProfRenderer(QuantityMap quantityMap, MaterialRenderer matRenderer) {
      d_quantityMap = quantityMap;
      d_matRenderer = matRenderer;
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
      types.add(ProfRec.class);
   }

   @Override
   protected boolean render(IFDSRecordRenderer renderer, IPyroObject obj) {
      ProfRec prof = (ProfRec) obj;
      FDSRenderRecord rec = FDS6Const.newRenderRecord("PROF");
      rec.setValue("ID", prof.getName());
      d_quantityMap.renderQuantity(rec, "QUANTITY", null, null, null, null, null, prof.getQuantity());
      // Only the first object of the quantity is checked, and only when it is a Material does
      // QUANTITY get the MATL ID.
      if (prof.getQuantity().get() == Quantity.MATL_DENSITY && prof.getQuantity() instanceof ObjectQuantity) {
         Object mat = ((ObjectQuantity) prof.getQuantity()).objects[0];
         if (mat instanceof Material) {
            rec.setValue("QUANTITY", d_matRenderer.getID((Material) mat));
         }
      }
      renderLoc(rec, "XYZ", prof.getLocation());
      rec.setValue("IOR", prof.getIOR());
      renderer.render(rec, prof);
      return true;
   }
}
