/*
 * Writes each PlanarSlice as an SLCF record. The quantity map sets QUANTITY and, where the
 * quantity needs them, PART_ID or SPEC_ID. The plane index picks the PB field that receives the
 * slice location. Slices that are not planar are refused.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.QuantityMap;

/**
 * Writes planar slices as SLCF records on the plane PBX, PBY or PBZ.
 */
public class SliceRenderer extends AFDS6Renderer
{
   /**
    * Indexed by slice.getPlane(), so 0 writes PBX, 1 writes PBY and 2 writes PBZ; any other index
    * throws ArrayIndexOutOfBoundsException.
    */
   private static final String[] PLANES = { "PBX", "PBY", "PBZ" };

   private final QuantityMap d_quantityMap;

   public SliceRenderer(QuantityMap quantityMap) {
      d_quantityMap = quantityMap;
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
      types.add(Slice.class);
   }

   @Override
   protected boolean render(IFDSRecordRenderer renderer, IPyroObject obj) {
      // Returning false leaves any other kind of Slice unwritten by this renderer.
      if (!(obj instanceof PlanarSlice)) {
         return false;
      }
      PlanarSlice slice = (PlanarSlice) obj;
      FDSRenderRecord rec = FDS6Const.newRenderRecord("SLCF");
      d_quantityMap.renderQuantity(rec, "QUANTITY", "PART_ID", "SPEC_ID", null, null, null, slice.getQuantity());
      rec.setValue(PLANES[slice.getPlane()], slice.getLocation());
      rec.setValue("VECTOR", slice.includeFlowVector(), false);
      renderer.render(rec, slice);
      return true;
   }
}
