/*
 * Builds one MATL record per material: ID, optional FYI, thermal properties, then pyrolysis fields
 * chosen by whether the pyrolysis is liquid or solid, then custom properties. Conductivity and
 * specific heat given as custom curves become ramps collected during the build and written after
 * the MATL record. Solid reactions are spread into parallel per-reaction lists. The byproducts of
 * each reaction, liquid or solid, go through renderByproducts, which fills residue arrays indexed
 * by slot and reaction.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.IHeatBasedValue;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.IPyrolysis;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.domain.ramp.Ramp;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitDouble;

/**
 * Writes materials as MATL records: thermal properties (constants or ramps over temperature) and
 * the pyrolysis reactions with their residues.
 */
public class MaterialRenderer extends AFDS6Renderer
{
   /**
    * Supplies IDs for conductivity and specific heat ramps.
    */
   private final FDSNameMap d_nameMap;
   private final PinConnectionRenderer d_pinConns;

   public MaterialRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns) {
      d_nameMap = nameMap;
      d_pinConns = pinConns;
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
      types.add(Material.class);
   }

   /** The MATL ID of a material, as SURF and PROF records refer to it. */
   public String getID(Material mat) {
      // The same ID is used for the MATL record and as the owner when ramp IDs are created, so
      // changing it changes both.
      return mat.getName();
   }

   @Override
   protected boolean render(IFDSRecordRenderer renderer, IPyroObject obj) {
      Material mat = (Material) obj;
      String id = getID(mat);
      FDSRenderRecord rec = FDS6Const.newRenderRecord("MATL");
      rec.setValue("ID", id);
      // A description that is empty or only whitespace gives no FYI field.
      if (mat.getFYI() != null && !mat.getFYI().trim().isEmpty()) {
         rec.setValue("FYI", mat.getFYI());
      }

      Map<String, Ramp> ramps = new LinkedHashMap<>();
      ThermalProps tp = mat.getThermalProps();
      // A material without thermal properties writes none of these fields.
      if (tp != null) {
         heatBased(rec, ramps, id, tp.d_conductivity, "CONDUCTIVITY", "CONDUCTIVITY_RAMP");
         heatBased(rec, ramps, id, tp.d_specificHeat, "SPECIFIC_HEAT", "SPECIFIC_HEAT_RAMP");
         rec.setValue("DENSITY", tp.d_density, false);
         rec.setValue("EMISSIVITY", tp.d_emissivity, false);
         rec.setValue("ABSORPTION_COEFFICIENT", tp.d_absorptionCoeff, false);
      }

      IPyrolysis pyro = mat.getPyrolysis();
      // A pyrolysis that is neither liquid nor solid, or null, adds no pyrolysis fields.
      if (pyro instanceof LiquidPyrolysis) {
         LiquidPyrolysis liquid = (LiquidPyrolysis) pyro;
         rec.setValue("HEAT_OF_COMBUSTION", liquid.d_heatOfCombust, false);
         // Without a reaction, a liquid writes only its heat of combustion: no boiling
         // temperature, N_REACTIONS or byproducts.
         if (liquid.d_reaction != null) {
            rec.setValue("BOILING_TEMPERATURE", liquid.d_reaction.d_rate.d_boilingTemp);
            rec.setValue("N_REACTIONS", 1);
            // Wrapping the one byproduct set makes it fill reaction column 0.
            renderByproducts(rec, singleton(liquid.d_reaction.d_byproducts));
         }
      } else if (pyro instanceof SolidPyrolysis) {
         SolidPyrolysis solid = (SolidPyrolysis) pyro;
         rec.setValue("HEAT_OF_COMBUSTION", solid.d_heatOfCombustion, false);
         renderSolidReactions(rec, solid.getReactions());
      }

      renderCustomFDSProps(rec, mat);
      renderer.render(rec, mat);
      RampRenderer.render(renderer, ramps, d_pinConns);
      return true;
   }

   private void heatBased(FDSRenderRecord rec, Map<String, Ramp> ramps, String id, IHeatBasedValue value,
      String field, String rampField)
   {
      // Constants become the plain field and custom curves become a ramp named under rampField;
      // any other kind of value writes nothing.
      if (value instanceof IHeatBasedValue.Constant) {
         rec.setValue(field, ((IHeatBasedValue.Constant) value).value);
      } else if (value instanceof IHeatBasedValue.Custom) {
         String rampID = RampRenderer.createID(d_nameMap, id, rampField);
         ramps.put(rampID, ((IHeatBasedValue.Custom) value).value);
         rec.setValue(rampField, rampID);
      }
   }

   private static List<ReacByproducts> singleton(ReacByproducts b) {
      List<ReacByproducts> l = new ArrayList<>(1);
      l.add(b);
      return l;
   }

   private static void renderSolidReactions(FDSRenderRecord rec, List<SolidReaction> reactions) {
      int n = reactions.size();
      // With no reactions, N_REACTIONS and all per-reaction fields are left out, including
      // HEAT_OF_REACTION and the residues.
      if (n == 0) {
         return;
      }
      rec.setValue("N_REACTIONS", n);
      List<Double> ns = new ArrayList<>(n), nt = new ArrayList<>(n);
      List<UnitDouble> thresholds = new ArrayList<>(n), as = new ArrayList<>(n), es = new ArrayList<>(n);
      List<UnitDouble> refTemps = new ArrayList<>(n), ranges = new ArrayList<>(n), rates = new ArrayList<>(n);
      List<ReacByproducts> byproducts = new ArrayList<>(n);
      // The lists stay parallel by putting null where a reaction lacks a value, so index i is
      // reaction i in every list. Example: [AE reaction, reference reaction] gives A=[a0, null]
      // and REFERENCE_TEMPERATURE=[null, t1]. A and E are written only if some reaction uses
      // AESpec, and the reference fields only if some reaction does not.
      boolean ae = false, ref = false;
      for (SolidReaction r : reactions) {
         ns.add(r.d_rate.d_massFracExponent);
         nt.add(r.d_rate.d_tempExponent);
         thresholds.add(r.d_rate.d_thresholdTemp);
         byproducts.add(r.d_byproducts);
         SolidReaction.Rate.ISpecification spec = r.d_rate.d_spec;
         if (spec instanceof SolidReaction.Rate.AESpec) {
            as.add(((SolidReaction.Rate.AESpec) spec).d_a);
            es.add(((SolidReaction.Rate.AESpec) spec).d_e);
            refTemps.add(null);
            ranges.add(null);
            rates.add(null);
            ae = true;
         } else {
            // Any specification that is not AESpec is cast to RefSpec, so another type throws
            // ClassCastException.
            SolidReaction.Rate.RefSpec rs = (SolidReaction.Rate.RefSpec) spec;
            as.add(null);
            es.add(null);
            refTemps.add(rs.d_refTemp);
            ranges.add(rs.d_pyrolysisRange);
            rates.add(rs.d_heatingRate);
            ref = true;
         }
      }
      rec.setValue("N_S", ns);
      rec.setValue("N_T", nt);
      rec.setValue("THRESHOLD_TEMPERATURE", thresholds);
      if (ae) {
         rec.setValue("A", as);
         rec.setValue("E", es);
      }
      if (ref) {
         rec.setValue("REFERENCE_TEMPERATURE", refTemps);
         rec.setValue("PYROLYSIS_RANGE", ranges);
         rec.setValue("HEATING_RATE", rates);
      }
      renderByproducts(rec, byproducts);
   }

   /** HEAT_OF_REACTION per reaction, and the residues as MATL_ID/NU_MATL and SPEC_ID/NU_SPEC(slot, reaction). */
   private static void renderByproducts(FDSRenderRecord rec, List<ReacByproducts> byproducts) {
      // The residue arrays have the dimensions from MATL_RESIDUE_DIMENSIONS and are indexed (slot,
      // reaction).
      int[] dims = FDS6Const.MATL_RESIDUE_DIMENSIONS;
      FDSArray<String> matlIds = new FDSArray<>(dims), specIds = new FDSArray<>(dims);
      FDSArray<Double> nuMatl = new FDSArray<>(dims), nuSpec = new FDSArray<>(dims);
      List<UnitDouble> heats = new ArrayList<>(byproducts.size());
      for (int r = 0; r < byproducts.size(); r++) {
         ReacByproducts b = byproducts.get(r);
         heats.add(b.d_heat);
         // Separate counters pack material residues and species residues each from slot 0 within
         // the reaction. Example: reaction 1 with residues [char, water species, ash] gives
         // MATL_ID(0,1)=char, MATL_ID(1,1)=ash and SPEC_ID(0,1)=water.
         int m = 0, s = 0;
         for (ReacByproducts.Residue res : b.getResidues()) {
            if (res.d_type instanceof ExSpec) {
               specIds.set(res.d_type.getName(), s, r);
               nuSpec.set(res.d_fraction, s++, r);
            } else {
               matlIds.set(res.d_type.getName(), m, r);
               nuMatl.set(res.d_fraction, m++, r);
            }
         }
      }
      // One heat per reaction, in the same order as the residue columns.
      rec.setValue("HEAT_OF_REACTION", heats);
      rec.setValue("MATL_ID", matlIds);
      rec.setValue("NU_MATL", nuMatl);
      rec.setValue("SPEC_ID", specIds);
      rec.setValue("NU_SPEC", nuSpec);
   }
}
