/*
 * Builds one FDS PART record per Particle and either writes it at once or hands it to the
 * pin-connection renderer. The particle type decides which fields are set. Liquids name their
 * species, solids name their surface and drag, and tracers are flagged massless. Every type except
 * tracers then gets a size distribution. Colouring, output sampling and custom properties are
 * added last. The name map gives each particle its record ID, so any ID used to refer to a
 * particle must come from that same map.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.DropletColoring;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.common.ParticleQuantityMap;

import thunderheadeng.units.UnitDouble;

/**
 * Writes particle classes as PART records: kind (massless, liquid, solid), size distribution,
 * drag, colouring and output.
 */
public class ParticleRenderer extends AFDS6Renderer
{
   private final FDSNameMap d_nameMap;
   /**
    * May be null; when set, writing is deferred so the record can carry a CTRL_ID or DEVC_ID for
    * the particle's input pin.
    */
   private final PinConnectionRenderer d_pinConns;

   public ParticleRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns) {
      d_nameMap = nameMap;
      d_pinConns = pinConns;
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
      types.add(Particle.class);
   }

   @Override
   protected boolean render(IFDSRecordRenderer renderer, IPyroObject obj) {
      Particle part = (Particle) obj;
      FDSRenderRecord rec = FDS6Const.newRenderRecord("PART");
      rec.setValue("ID", d_nameMap.mapToName("PART", part));
      if (part.getFYI() != null && !part.getFYI().trim().isEmpty()) {
         rec.setValue("FYI", part.getFYI());
      }

      // Any type not matched here adds no kind-specific field.
      switch (part.getType()) {
         case TRACER:
            rec.setValue("MASSLESS", true);
            break;
         case LIQUID:
            if (part.getSpecies() != null) {
               rec.setValue("SPEC_ID", part.getSpecies().getName());
            }
            break;
         case SOLID:
            if (part.getSurface() != null) {
               rec.setValue("SURF_ID", part.getSurface().getName());
            }
            renderDrag(rec, part);
            break;
         default:
            break;
      }
      rec.setValue("STATIC", part.isStatic(), false);
      // Tracers are massless, so they get no DIAMETER, MONODISPERSE or DISTRIBUTION fields.
      if (part.getType() != Particle.Type.TRACER) {
         renderDistribution(rec, part);
      }

      IColoring coloring = part.getColoring();
      if (coloring instanceof ConstColoring) {
         renderColor(rec, true, ((ConstColoring) coloring).color, "RGB", "COLOR", null);
      } else if (coloring instanceof DropletColoring) {
         List<String> quantities = new ArrayList<>();
         // Codes with no FDS name in ParticleQuantityMap are dropped, and QUANTITIES is left out
         // entirely when none of them map.
         for (Integer code : ((DropletColoring) coloring).d_properties) {
            String q = ParticleQuantityMap.getFDSVal(code);
            if (q != null) {
               quantities.add(q);
            }
         }
         if (!quantities.isEmpty()) {
            rec.setValue("QUANTITIES", quantities);
         }
      }

      Output out = part.getOutput();
      if (out != null) {
         rec.setValue("SAMPLING_FACTOR", out.d_samplingFactor, false);
         rec.setValue("AGE", out.d_age, false);
      }

      renderCustomFDSProps(rec, part);
      // In this branch render does not write the record itself; the pin renderer holds it and
      // writes it later.
      if (d_pinConns != null) {
         // the pin renderer, which runs after the controls and devices, writes the record once
         // its CTRL_ID or DEVC_ID is known
         d_pinConns.markForInputRetrieval(part.getInputPin(), rec, "CTRL_ID", "DEVC_ID");
      } else {
         renderer.render(rec, part);
      }
      // Returns true for every Particle, including when the record was only queued with the pin
      // renderer.
      return true;
   }

   /**
    * Called only for SOLID particles. COEF writes a numeric coefficient, while CYLINDER and SCREEN
    * name a drag law instead.
    */
   private static void renderDrag(FDSRenderRecord rec, Particle part) {
      switch (part.getDragType()) {
         case COEF:
            rec.setValue("DRAG_COEFFICIENT", part.getDragCoef());
            break;
         case CYLINDER:
            rec.setValue("DRAG_LAW", "CYLINDER");
            break;
         case SCREEN:
            rec.setValue("DRAG_LAW", "SCREEN");
            break;
         default:
            break;
      }
      // Set whatever the drag type is, including when no drag case matched.
      rec.setValue("DENSE_VOLUME_FRACTION", part.getDenseVolumeFraction(), false);
   }

   private static void renderDistribution(FDSRenderRecord rec, Particle part) {
      Variant diameter = part.getDiameter();
      // Only a constant diameter is written; a diameter given any other way produces no DIAMETER
      // field.
      if (diameter != null && diameter.isConstant()) {
         rec.setValue("DIAMETER", (UnitDouble) diameter.val, false);
      }
      // A missing distribution counts as monodisperse, and the method returns before any minimum
      // or maximum diameter is written.
      if (part.getDistribution() == null || part.isDistributionType(Particle.Distribution.CONST)) {
         rec.setValue("MONODISPERSE", true);
         return;
      }
      finite(rec, "MINIMUM_DIAMETER", part.getMinDiameter());
      finite(rec, "MAXIMUM_DIAMETER", part.getMaxDiameter());
      switch (part.getDistribution()) {
         case ROSIN:
            rec.setValue("DISTRIBUTION", "ROSIN-RAMMLER");
            rec.setValue("GAMMA_D", part.getGammaD(), false);
            break;
         case LOGNORMAL:
            rec.setValue("DISTRIBUTION", "LOGNORMAL");
            rec.setValue("SIGMA_D", part.getSigmaD());
            break;
         // Every distribution other than ROSIN and LOGNORMAL, including CONST (already handled
         // above), ends up here.
         default:
            rec.setValue("DISTRIBUTION", "ROSIN-RAMMLER-LOGNORMAL", false);
            rec.setValue("GAMMA_D", part.getGammaD(), false);
            break;
      }
   }

   /** Writes a diameter unless it is unset or unbounded. */
   private static void finite(FDSRenderRecord rec, String field, UnitDouble value) {
      // For example, a maximum diameter stored as positive infinity to mean "no upper bound" is
      // skipped, and so is NaN.
      if (value != null && !Double.isInfinite(value.getValueNoUnit()) && !Double.isNaN(value.getValueNoUnit())) {
         rec.setValue(field, value);
      }
   }
}
