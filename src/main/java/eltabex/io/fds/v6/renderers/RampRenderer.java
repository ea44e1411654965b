package eltabex.io.fds.v6.renderers;

import java.util.Map;

import org.jscience.physics.units.Unit;

import eltabex.domain.INamed;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.SignalInput;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * Writes ramps as RAMP records, one per point, with T (or X) in the unit of the ramp's input and F
 * in the ramp's function unit.
 */
public class RampRenderer
{
   private RampRenderer() {
   }

   /** A ramp ID unique in the file, made from the owner's name and the field that names the ramp. */
   public static String createID(FDSNameMap nameMap, String ownerID, String fdsField) {
      // For example, owner "FAN1" and field "RAMP_ID" give the base name "FAN1_RAMP_ID".
      return nameMap.generateName("RAMP", ownerID + "_" + fdsField);
   }

   /**
    * Renders each ramp under its ID. A ramp driven by a device names it with DEVC_ID, using the ID
    * that pinConns (may be null) gave the device's record.
    */
   public static void render(IFDSRecordRenderer renderer, Map<String, Ramp> ramps, PinConnectionRenderer pinConns) {
      for (Map.Entry<String, Ramp> e : ramps.entrySet()) {
         Ramp ramp = e.getValue();
         // A null ramp entry is skipped and writes nothing.
         if (ramp == null) {
            continue;
         }
         IRampInput input = ramp.getInput();
         Unit tUnit = SIUS.unit(input.getUnitType());
         Unit fUnit = SIUS.unit(ramp.getFUnitType());
         String devcID = null;
         if (input instanceof SignalInput) {
            SignalInput signal = (SignalInput) input;
            // The ID from the pin renderer takes precedence, then the attached source's name; if
            // neither exists, no DEVC_ID is written.
            devcID = (pinConns != null) ? pinConns.getID(signal.input) : null;
            if (devcID == null && signal.input.getAttachedSource() instanceof INamed) {
               devcID = ((INamed) signal.input.getAttachedSource()).getName();
            }
         }
         // Any input variable other than "X" is written as T.
         String tVar = "X".equals(input.getTVar()) ? "X" : "T";
         for (Ramp.Entry point : ramp.getRecords()) {
            FDSRenderRecord rec = FDS6Const.newRenderRecord("RAMP");
            // Each point record repeats the ramp ID, and points are written in the order of
            // getRecords.
            rec.setValue("ID", e.getKey());
            rec.setValue(tVar, value(point.t, tUnit));
            rec.setValue("F", value(point.f, fUnit));
            if (devcID != null) {
               rec.setValue("DEVC_ID", devcID);
            }
            renderer.render(rec, null);
         }
      }
   }

   /** The value in the given unit, or as it stands when the units don't convert. */
   private static Double value(UnitDouble v, Unit unit) {
      // A null or incompatible unit leaves the number unconverted.
      return (unit != null && UnitDouble.areCompatible(v.getUnit(), unit)) ? v.getValue(unit) : v.getValueNoUnit();
   }
}
