package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroObject;
import eltabex.domain.output.Isosurface;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.QuantityMap;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * Writes isosurfaces as ISOF records. FDS takes at most three values per record, so more contours
 * are spread over several records, written last group first so that reading them back (each
 * record's values go before those read earlier) restores the contour order.
 */
public class IsofRenderer extends AFDS6Renderer
{
   private static final int MAX_VALUES = 3;

   private final QuantityMap d_quantityMap;

   public IsofRenderer(QuantityMap quantityMap) {
      d_quantityMap = quantityMap;
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
      types.add(Isosurface.class);
   }

   @Override
   protected boolean render(IFDSRecordRenderer renderer, IPyroObject obj) {
      Isosurface iso = (Isosurface) obj;
      IQuantity q = iso.getQuantity();
      // Contours are converted to the SI unit of the quantity's unit type.
      Unit unit = SIUS.unit(q.get().unitType);
      List<Double> values = new ArrayList<>();
      for (UnitDouble c : iso.getContours()) {
         values.add(c.getValue(unit));
      }
      // An isosurface with no contours writes no record and reports false.
      if (values.isEmpty()) {
         return false;
      }
      // This is ceiling division. For example, 7 values make 3 groups, written as [6], then
      // [3..5], then [0..2].
      int groups = (values.size() + MAX_VALUES - 1) / MAX_VALUES;
      for (int g = groups - 1; g >= 0; g--) {
         FDSRenderRecord rec = FDS6Const.newRenderRecord("ISOF");
         d_quantityMap.renderQuantity(rec, "QUANTITY", null, "SPEC_ID", null, null, null, q);
         // The sublist is copied, so the record does not hold a view onto values.
         rec.setValue("VALUE", new ArrayList<>(values.subList(g * MAX_VALUES, Math.min(values.size(), (g + 1) * MAX_VALUES))));
         if (q.get() == Quantity.VELOCITY) {
            // VELO_INDEX is written only for velocity isosurfaces.
            rec.setValue("VELO_INDEX", renderVelocitySign(iso.getVelocitySign()), false);
         }
         renderer.render(rec, iso);
      }
      return true;
   }
}
