/*
 * Turns species objects into SPEC records. The collection-level render first checks whether the
 * batch contains any Reaction and stores that in d_products, then hands only the ExSpec objects to
 * the inherited render, so d_products must be set before any species is rendered. For each species
 * that passes the filter, the per-object render writes ID, FYI and initial mass fraction. It then
 * writes the composition of a lumped species or the physical properties of a non-predefined
 * primitive one. Any ramps those properties need are collected and written after the SPEC record.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Writes species as SPEC records: the properties of primitive species, the composition of lumped
 * ones, and for predefined species only what the user added. The reaction's fuel and the unedited
 * species that FDS makes itself ({@link ExSpecList#shouldRenderExplicit}: the products only when a
 * reaction is written) are not written.
 */
public class ExSpecRenderer extends AFDS6Renderer
{
   /**
    * Supplies ramp IDs for the property ramps built in renderPrimitive.
    */
   private final FDSNameMap d_nameMap;
   /**
    * Passed to RampRenderer when the collected ramps are written.
    */
   private final PinConnectionRenderer d_pinConns;
   /** Whether a reaction is written, so that FDS makes the product species itself. */
   private boolean d_products;

   public ExSpecRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns) {
      d_nameMap = nameMap;
      d_pinConns = pinConns;
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
      types.add(ExSpec.class);
      // Reactions are not rendered here; they only tell whether FDS makes the products.
      types.add(Reaction.class);
   }

   @Override
   public boolean markDependency(DepSnapshot snapshot, IPyroObject obj, boolean first) {
      // Reactions are only a signal for d_products, so they are never marked for rendering as
      // dependencies; every other object answers true.
      return !(obj instanceof Reaction);
   }

   /** Lumped species come after the species they are made of. */
   @Override
   public Collection<IPyroObject> sortPyroObjects(Collection<IPyroObject> objs) {
      // This is a stable split. Non-lumped species, and any non-species objects such as reactions,
      // keep their order and come first, followed by the lumped species in their own order.
      // Example: [L1 lumped, P1, R, L2 lumped] becomes [P1, R, L1, L2].
      List<IPyroObject> sorted = new ArrayList<>(objs.size());
      List<IPyroObject> lumped = new ArrayList<>();
      for (IPyroObject o : objs) {
         ((o instanceof ExSpec && ((ExSpec) o).isLumped()) ? lumped : sorted).add(o);
      }
      sorted.addAll(lumped);
      return sorted;
   }

   @Override
   public boolean render(IFDSRecordRenderer renderer, Collection<? extends IPyroObject> objs) {
      // theUtil.filter picks out the Reaction objects. One reaction anywhere in the batch is
      // enough to treat the product species as made by FDS.
      d_products = !theUtil.filter(objs, Reaction.class).isEmpty();
      return super.render(renderer, theUtil.filter(objs, ExSpec.class));
   }

   @Override
   protected boolean render(IFDSRecordRenderer renderer, IPyroObject obj) {
      ExSpec spec = (ExSpec) obj;
      String name = spec.getName();
      // Reaction fuels are always skipped. Other species are skipped when shouldRenderExplicit,
      // given d_products and false, says FDS makes them itself. Returning false writes nothing for
      // that object.
      if (spec.getType() == ExSpec.TYPE_REAC_FUEL || !ExSpecList.shouldRenderExplicit(spec, d_products, false)) {
         return false;
      }

      FDSRenderRecord rec = FDS6Const.newRenderRecord("SPEC");
      rec.setValue("ID", name);
      // A description that is empty or only whitespace gives no FYI field.
      if (spec.getFYI() != null && !spec.getFYI().trim().isEmpty()) {
         rec.setValue("FYI", spec.getFYI());
      }
      // An initial mass fraction of exactly 0.0 is left out.
      if (spec.getMassFrac0() != 0.0) {
         rec.setValue("MASS_FRACTION_0", spec.getMassFrac0());
      }

      // Insertion-ordered so ramps are written in the order the properties created them, after the
      // SPEC record at the end of this method.
      Map<String, Ramp> ramps = new LinkedHashMap<>();
      if (spec.isLumped()) {
         List<String> ids = new ArrayList<>();
         List<Double> fractions = new ArrayList<>();
         // IDs and fractions are filled in the same loop, so index i in SPEC_ID and in the
         // fraction list always belong to the same component.
         for (Map.Entry<ExSpec, Double> e : spec.getComposition().entrySet()) {
            ids.add(e.getKey().getName());
            fractions.add(e.getValue());
         }
         rec.setValue("SPEC_ID", ids);
         // Only TYPE_LUMPED_VOLUME gives VOLUME_FRACTION; every other lumped type is written as
         // MASS_FRACTION.
         rec.setValue(spec.getType() == ExSpec.TYPE_LUMPED_VOLUME ? "VOLUME_FRACTION" : "MASS_FRACTION", fractions);
      } else if (spec.getType() == ExSpec.TYPE_PRIMITIVE && !ExSpecList.isPredefinedSpecies(name)) {
         renderPrimitive(renderer, rec, ramps, spec);
      }

      // Custom FDS properties are written for every species that gets a record, including
      // predefined primitive ones, which get nothing else beyond ID, FYI and mass fraction.
      renderCustomFDSProps(rec, spec);
      renderer.render(rec, spec);
      RampRenderer.render(renderer, ramps, d_pinConns);
      return true;
   }

   private void renderPrimitive(IFDSRecordRenderer renderer, FDSRenderRecord rec, Map<String, Ramp> ramps, ExSpec spec) {
      String id = spec.getName();
      // A formula-set species with an empty formula writes neither FORMULA nor MW.
      if (spec.getWtType() == ExSpec.WT_FORMULA_SET && !spec.getChemFormula().isEmpty()) {
         rec.setValue("FORMULA", spec.getChemFormula());
      } else if (spec.getWtType() == ExSpec.WT_MOL_WEIGHT_SET) {
         rec.setValue("MW", spec.getMolecularWeight());
      }

      ExSpec.PrimitiveParams p = spec.getPrimParams();
      // Each renderVariant call gets the species name, the name map and the shared ramps map
      // together with the constant field name and the ramp field name for that property.
      renderVariant(renderer, rec, d_nameMap, ramps, id, p.getDiffusivity(), "DIFFUSIVITY", "RAMP_D");
      renderVariant(renderer, rec, d_nameMap, ramps, id, p.getViscosity(), "VISCOSITY", "RAMP_MU");
      if (p.isSigmaLJSet()) {
         rec.setValue("SIGMALJ", p.getSigmaLJ());
      }
      if (p.isEpsilonKLJSet()) {
         rec.setValue("EPSILONKLJ", p.getEpsilonKLJ());
      }
      if (p.getRadCalSurrogate() != null && !p.getRadCalSurrogate().isEmpty()) {
         rec.setValue("RADCAL_ID", p.getRadCalSurrogate());
      }
      if (p.isAerosol()) {
         rec.setValue("AEROSOL", true);
         rec.setValue("DENSITY_SOLID", p.getDensitySolid(), false);
         rec.setValue("CONDUCTIVITY_SOLID", p.getConductivitySolid(), false);
         rec.setValue("MEAN_DIAMETER", p.getMeanDiameter(), false);
      }
      renderVariant(renderer, rec, d_nameMap, ramps, id, p.getSpecHeat(), "SPECIFIC_HEAT", "RAMP_CP");
      if (p.isRefTempSet()) {
         rec.setValue("REFERENCE_TEMPERATURE", p.getRefTemp());
      }
      // The fields handled by constant() are written only when they hold a constant. A ramp-valued
      // variant for them adds nothing to the record.
      constant(rec, "REFERENCE_ENTHALPY", p.getRefEnthalpy());
      constant(rec, "DENSITY_LIQUID", p.getDensityLiquid());
      renderVariant(renderer, rec, d_nameMap, ramps, id, p.getSpecHeatLiquid(), "SPECIFIC_HEAT_LIQUID", "RAMP_CP_L");
      constant(rec, "VAPORIZATION_TEMPERATURE", p.getVapTemp());
      constant(rec, "MELTING_TEMPERATURE", p.getMeltTemp());
      constant(rec, "HEAT_OF_VAPORIZATION", p.getHoVaporization());
      constant(rec, "ENTHALPY_OF_FORMATION", p.getEoFormation());
      constant(rec, "H_V_REFERENCE_TEMPERATURE", p.getHVRefTemp());
   }

   /**
    * The value of a constant variant is cast to UnitDouble, so it must hold one.
    */
   private static void constant(FDSRenderRecord rec, String field, Variant v) {
      if (v != null && v.isConstant()) {
         rec.setValue(field, (UnitDouble) v.val);
      }
   }
}
