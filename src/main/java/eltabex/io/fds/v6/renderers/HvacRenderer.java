/*
 * Writes an HVAC network from the single collection handed to render. A first scan gathers every
 * duct and duct loss, because a node's record lists the ducts that touch it and fills its LOSS
 * matrix from those losses. A second scan then builds one HVAC record per node, duct, fan, filter
 * or aircoil. Duct records are handed to the pin connection renderer instead of being written
 * directly; the others are written at once. Ramps created by any component go into one shared map
 * and are written after all component records.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacComponent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Writes the HVAC network as HVAC records: nodes, ducts, fans, filters and aircoils, with the
 * losses between the ducts of a node as its LOSS matrix.
 */
public class HvacRenderer extends AFDS6Renderer
{
   /**
    * Supplies ramp IDs for volume flow, fan, filter and aircoil ramps.
    */
   private final FDSNameMap d_nameMap;
   /**
    * Receives duct records whose CTRL_ID or DEVC_ID comes from an input pin, and is passed on when
    * ramps are written.
    */
   private final PinConnectionRenderer d_pinConns;
   /** The IDs the vent renderer gave the vents. */
   private final Map<Vent, String> d_ventNames;

   public HvacRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns, Map<Vent, String> ventNames) {
      d_nameMap = nameMap;
      d_pinConns = pinConns;
      d_ventNames = ventNames;
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
      types.add(HvacComponent.class);
      types.add(HvacDuctLoss.class);
   }

   @Override
   public boolean render(IFDSRecordRenderer renderer, Collection<? extends IPyroObject> objs) {
      // The first pass is needed because a node can come before its ducts in objs; renderNode
      // needs the full duct and loss lists whatever the order.
      List<HvacDuct> ducts = new ArrayList<>();
      List<HvacDuctLoss> losses = new ArrayList<>();
      for (IPyroObject o : objs) {
         if (o instanceof HvacDuct) {
            ducts.add((HvacDuct) o);
         } else if (o instanceof HvacDuctLoss) {
            losses.add((HvacDuctLoss) o);
         }
      }

      // Becomes true once any record is built. HvacDuctLoss objects and other types build no
      // record and are skipped, so a batch of only losses returns false.
      boolean rendered = false;
      Map<String, Ramp> ramps = new LinkedHashMap<>();
      for (IPyroObject o : objs) {
         FDSRenderRecord rec = null;
         if (o instanceof HvacNode) {
            rec = renderNode((HvacNode) o, ducts, losses);
         } else if (o instanceof HvacDuct) {
            rec = renderDuct((HvacDuct) o, ramps);
         } else if (o instanceof HvacFan) {
            rec = renderFan((HvacFan) o, ramps);
         } else if (o instanceof HvacFilter) {
            rec = renderFilter((HvacFilter) o, ramps);
         } else if (o instanceof HvacAircoil) {
            rec = renderAircoil((HvacAircoil) o, ramps);
         }
         if (rec == null) {
            continue;
         }
         if (o instanceof HvacDuct) {
            // the pin renderer writes the duct once its CTRL_ID or DEVC_ID is known
            d_pinConns.markForInputRetrieval(((HvacDuct) o).getInputPin(), rec, "CTRL_ID", "DEVC_ID");
            d_pinConns.renderConnections(renderer, o);
         } else {
            renderer.render(rec, o);
         }
         rendered = true;
      }
      // Ramps from all components are written together after every component record.
      RampRenderer.render(renderer, ramps, d_pinConns);
      return rendered;
   }

   /**
    * The description goes into the record's comment rather than a field; null or blank
    * descriptions add no comment.
    */
   private static FDSRenderRecord newRecord(HvacComponent c, String type) {
      FDSRenderRecord rec = FDS6Const.newRenderRecord("HVAC");
      rec.setValue("ID", c.getName());
      rec.setValue("TYPE_ID", type);
      if (c.getDesc() != null && !c.getDesc().trim().isEmpty()) {
         rec.setComment(c.getDesc());
      }
      return rec;
   }

   /**
    * Returns null for anything not INamed, including null, so a missing node, fan or aircoil
    * yields a null ID entry.
    */
   private static String name(Object o) {
      return (o instanceof INamed) ? ((INamed) o).getName() : null;
   }

   /**
    * The attached ducts keep the order of the ducts list, which follows objs. That order sets both
    * DUCT_ID and the LOSS matrix indices. Example: ducts [D1, D2, D3] where D1 and D3 touch this
    * node give DUCT_ID [D1, D3]. A loss from D1 to D3 then goes to cell (0,1) and its reverse to
    * (1,0).
    */
   private FDSRenderRecord renderNode(HvacNode node, List<HvacDuct> ducts, List<HvacDuctLoss> losses) {
      FDSRenderRecord rec = newRecord(node, "NODE");
      List<HvacDuct> attached = new ArrayList<>();
      for (HvacDuct d : ducts) {
         List<HvacNode> nodes = d.getNodes();
         if (nodes != null && nodes.contains(node)) {
            attached.add(d);
         }
      }
      List<String> ductIDs = new ArrayList<>(attached.size());
      for (HvacDuct d : attached) {
         ductIDs.add(d.getName());
      }
      if (!ductIDs.isEmpty()) {
         rec.setValue("DUCT_ID", ductIDs);
      }

      HvacNode.NodeType type = node.getNodeType();
      if (type == HvacNode.NodeType.AUTO) {
         // An AUTO node gets its final type from the number of attached ducts.
         type = node.getFinalNodeType(attached.size());
      }
      Vent vent = node.getVent();
      if (type == HvacNode.NodeType.VENT && vent != null) {
         // A vent node uses the ID the vent renderer gave the vent, falling back to the vent's own
         // name, and gets no AMBIENT or XYZ. A VENT node without a vent takes the else branch and
         // writes only XYZ when it is set.
         rec.setValue("VENT_ID", d_ventNames.containsKey(vent) ? d_ventNames.get(vent) : vent.getName());
      } else {
         if (type == HvacNode.NodeType.AMBIENT) {
            rec.setValue("AMBIENT", true);
         }
         Object xyz = node.getProp("XYZ");
         if (xyz instanceof UnitPoint3D) {
            renderLoc(rec, "XYZ", (UnitPoint3D) xyz);
         }
      }

      // The matrix is 10 by 10, so ducts past the tenth attached one get no loss cells.
      FDSArray<UnitDouble> loss = new FDSArray<>(new int[] { 10, 10 });
      // Terminal nodes take their loss from getTerminalLoss, and only when it has at least two
      // entries. All other nodes take it from the duct-loss objects.
      if (type == HvacNode.NodeType.AMBIENT || type == HvacNode.NodeType.VENT) {
         List<UnitDouble> terminal = node.getTerminalLoss();
         if (terminal != null && terminal.size() >= 2) {
            loss.set(0, terminal.get(0), terminal.get(1));
         }
      } else {
         for (HvacDuctLoss l : losses) {
            int a = attached.indexOf(l.duct1), b = attached.indexOf(l.duct2);
            // A loss applies only when its node is this very object and both its ducts are among
            // the first ten attached. The forward loss fills (a,b) and the reverse loss fills
            // (b,a).
            if (l.node == node && a >= 0 && b >= 0 && a < 10 && b < 10) {
               loss.set(l.fwdLoss, a, b);
               loss.set(l.revLoss, b, a);
            }
         }
      }
      rec.setValue("LOSS", loss);

      if (node.getFilter() != null) {
         rec.setValue("FILTER_ID", node.getFilter().getName());
      }
      return rec;
   }

   private FDSRenderRecord renderDuct(HvacDuct duct, Map<String, Ramp> ramps) {
      FDSRenderRecord rec = newRecord(duct, "DUCT");
      List<HvacNode> nodes = duct.getNodes();
      // NODE_ID is written only when the duct has exactly two nodes.
      if (nodes != null && nodes.size() == 2) {
         rec.setValue("NODE_ID", Arrays.asList(name(nodes.get(0)), name(nodes.get(1))));
      }
      // Only NON_CIRCULAR writes AREA and PERIMETER; any other shape value, including none, writes
      // DIAMETER.
      if (duct.getProp(HvacDuct.OPT_SHAPE) == HvacDuct.Shape.NON_CIRCULAR) {
         rec.setValue("AREA", (UnitDouble) duct.getProp("AREA"));
         rec.setValue("PERIMETER", (UnitDouble) duct.getProp("PERIMETER"));
      } else {
         rec.setValue("DIAMETER", (UnitDouble) duct.getProp("DIAMETER"));
      }
      rec.setValue("LENGTH", (UnitDouble) duct.getProp("LENGTH"));
      lossPair(rec, duct.getProp("LOSS"));
      if (Boolean.TRUE.equals(duct.getProp("REVERSE"))) {
         rec.setValue("REVERSE", true);
      }
      rec.setValue("ROUGHNESS", (UnitDouble) duct.getProp("ROUGHNESS"));

      // The airflow options exclude each other. VOLFLOW writes nothing when the duct has no volume
      // flow value.
      Object airflow = duct.getProp(HvacDuct.OPT_AIRFLOW);
      if (airflow == HvacDuct.AirflowObj.DAMPER) {
         rec.setValue("DAMPER", true);
      } else if (airflow == HvacDuct.AirflowObj.FAN) {
         rec.setValue("FAN_ID", name(duct.getProp("FAN_ID")));
      } else if (airflow == HvacDuct.AirflowObj.AIRCOIL) {
         rec.setValue("AIRCOIL_ID", name(duct.getProp("AIRCOIL_ID")));
      } else if (airflow == HvacDuct.AirflowObj.VOLFLOW && duct.getVolflow() != null) {
         // The volume flow goes out as a constant or as a ramp named from the duct, using TAU_VF
         // for the time constant.
         renderTVal(rec, d_nameMap, ramps, duct.getName(), duct.getVolflow(), "VOLUME_FLOW", "RAMP_ID", "TAU_VF", true);
      }
      return rec;
   }

   private FDSRenderRecord renderFan(HvacFan fan, Map<String, Ramp> ramps) {
      FDSRenderRecord rec = newRecord(fan, "FAN");
      renderTimeFunc(rec, d_nameMap, ramps, fan.getName(), fan.getTauFunc(), null, "TAU_FAN");
      lossPair(rec, fan.getProp("LOSS"));
      // Models are compared with equals, so an unknown or missing model writes only the tau
      // function and the loss pair.
      Object model = fan.getProp(HvacFan.OPT_FAN_MODEL);
      if (HvacFan.FAN_MODEL_VOLFLOW.equals(model)) {
         rec.setValue("VOLUME_FLOW", (UnitDouble) fan.getProp("VOLUME_FLOW"));
      } else if (HvacFan.FAN_MODEL_QUADRATIC.equals(model)) {
         rec.setValue("MAX_FLOW", (UnitDouble) fan.getProp("MAX_FLOW"));
         rec.setValue("MAX_PRESSURE", (UnitDouble) fan.getProp("MAX_PRESSURE"));
      } else if (HvacFan.FAN_MODEL_PRESDROP.equals(model)) {
         // A pressure-flow curve is written only when it is a ramp.
         rampID(rec, ramps, fan.getName(), fan.getPressureFlow());
      }
      return rec;
   }

   private FDSRenderRecord renderFilter(HvacFilter filter, Map<String, Ramp> ramps) {
      FDSRenderRecord rec = newRecord(filter, "FILTER");
      rec.setValue("CLEAN_LOSS", (UnitDouble) filter.getProp("CLEAN_LOSS"), false);
      // doubles returns null for a missing or empty list, so these fields get null then.
      rec.setValue("EFFICIENCY", doubles(filter.getProp("EFFICIENCY")));
      rec.setValue("LOADING_MULTIPLIER", doubles(filter.getProp("LOADING_MULTIPLIER")));
      List<UnitDouble> loading = new ArrayList<>();
      // Every LOADING entry is cast to UnitDouble, so an entry of another type throws
      // ClassCastException.
      if (filter.getProp("LOADING") instanceof List) {
         for (Object o : (List<?>) filter.getProp("LOADING")) {
            loading.add((UnitDouble) o);
         }
      }
      rec.setValue("LOADING", loading.isEmpty() ? null : loading);
      List<String> specs = new ArrayList<>();
      if (filter.getProp("SPEC_ID") instanceof List) {
         for (Object o : (List<?>) filter.getProp("SPEC_ID")) {
            // SPEC_ID entries may be plain strings or named objects; anything else becomes a null
            // entry.
            specs.add(o instanceof String ? (String) o : name(o));
         }
      }
      rec.setValue("SPEC_ID", specs.isEmpty() ? null : specs);
      // A CUSTOM loss model writes a RAMP_ID in place of the LOSS pair.
      if (filter.getProp(HvacFilter.OPT_LOSS_MODEL) == HvacFilter.LossModel.CUSTOM) {
         rampID(rec, ramps, filter.getName(), filter.getCustomLoss());
      } else {
         lossPair(rec, filter.getProp("LOSS"));
      }
      return rec;
   }

   private FDSRenderRecord renderAircoil(HvacAircoil coil, Map<String, Ramp> ramps) {
      FDSRenderRecord rec = newRecord(coil, "AIRCOIL");
      Object model = coil.getProp(HvacAircoil.OPT_AIRCOIL_MODEL);
      if (model == HvacAircoil.Model.COOLANT) {
         rec.setValue("COOLANT_SPECIFIC_HEAT", (UnitDouble) coil.getProp("COOLANT_SPECIFIC_HEAT"));
         rec.setValue("COOLANT_MASS_FLOW", (UnitDouble) coil.getProp("COOLANT_MASS_FLOW"));
         rec.setValue("COOLANT_TEMPERATURE", (UnitDouble) coil.getProp("COOLANT_TEMPERATURE"));
         Object efficiency = coil.getProp("EFFICIENCY");
         // The single efficiency is wrapped in a list. A null or non-numeric value makes doubles
         // return null.
         rec.setValue("EFFICIENCY", doubles(Arrays.asList(efficiency)));
      } else if (model == HvacAircoil.Model.FIXEDQ && coil.getFixedQ() != null) {
         TimeBasedValue<UnitDouble> q = coil.getFixedQ();
         renderTVal(rec, d_nameMap, ramps, coil.getName(), q, "FIXED_Q", "RAMP_ID", "TAU_AC", true);
      }
      return rec;
   }

   /** LOSS(1,1) and LOSS(2,1) from a list of one or two losses. */
   private static void lossPair(FDSRenderRecord rec, Object prop) {
      // Nothing is written for a non-list or an empty list, and entries after the second are
      // ignored. Example: [0.5, 0.3, 0.8] gives cell (0,0)=0.5 and (1,0)=0.3.
      if (!(prop instanceof List) || ((List<?>) prop).isEmpty()) {
         return;
      }
      List<?> l = (List<?>) prop;
      FDSArray<UnitDouble> loss = new FDSArray<>(new int[] { 10, 10 });
      for (int i = 0; i < Math.min(2, l.size()); i++) {
         loss.set((UnitDouble) l.get(i), i, 0);
      }
      rec.setValue("LOSS", loss);
   }

   /**
    * Only a ramp-valued variant adds anything. Its ramp is stored under an ID built from the
    * owner's name and then written with the other ramps.
    */
   private void rampID(FDSRenderRecord rec, Map<String, Ramp> ramps, String owner, Variant v) {
      if (v != null && v.isRamp()) {
         String id = RampRenderer.createID(d_nameMap, owner, "RAMP_ID");
         ramps.put(id, (Ramp) v.val);
         rec.setValue("RAMP_ID", id);
      }
   }

   /** A list of numbers (plain or with units) as doubles; null when there are none. */
   private static List<Double> doubles(Object prop) {
      // UnitDouble entries give their value without unit, other numbers their double value, and
      // other entries are dropped. Example: [UnitDouble 0.9, 2, "x"] gives [0.9, 2.0].
      List<Double> out = new ArrayList<>();
      if (prop instanceof List) {
         for (Object o : (List<?>) prop) {
            if (o instanceof UnitDouble) {
               out.add(((UnitDouble) o).getValueNoUnit());
            } else if (o instanceof Number) {
               out.add(((Number) o).doubleValue());
            }
         }
      }
      return out.isEmpty() ? null : out;
   }
}
