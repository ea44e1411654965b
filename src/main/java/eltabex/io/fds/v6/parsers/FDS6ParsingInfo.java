package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.v6.QuantityMap;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * FDS 6 parsing state shared by the record parsers: the quantity map, and the RAMP, TABL and MULT
 * records gathered for the objects that refer to them by ID.
 */
public class FDS6ParsingInfo extends FDSParsingInfo
{
   /** The points of one RAMP ID, in file order, and the first of its records. */
   public static class RampInfo
   {
      public final String id;
      /**
       * The first record of this ID. Warnings about the ramp point here.
       */
      public final FDSParseRecord rec;
      /**
       * All records of the ID, so an unused ramp can be moved to the additional records in full.
       */
      public final List<FDSParseRecord> records = new ArrayList<>();
      public final List<double[]> points = new ArrayList<>();
      /**
       * Set from the last record that gives a DEVC_ID.
       */
      public String devcId;

      public RampInfo(String id, FDSParseRecord rec) {
         this.id = id;
         this.rec = rec;
      }
   }

   private final QuantityMap d_quantityMap = new QuantityMap();
   private final Map<String, RampInfo> d_ramps = new LinkedHashMap<>();
   /**
    * IDs requested through getRamp. finishRamps treats every other RAMP as unused.
    */
   private final Set<String> d_usedRamps = new LinkedHashSet<>();
   /** Ramps whose input is a device, connected by finishRamps. */
   private final Map<Ramp, RampInfo> d_signalRamps = new IdentityHashMap<>();
   private final Map<String, List<List<Double>>> d_tables = new LinkedHashMap<>();
   private final Map<String, Multiplier> d_mults = new LinkedHashMap<>();
   private boolean d_rampsFinished;

   public FDS6ParsingInfo(String file, PyroMod wContainer, PyroMod rContainer) {
      super(file, wContainer, rContainer);
   }

   public QuantityMap getQuantityMap() {
      return d_quantityMap;
   }

   /** Adds one point (T or X, F) of a RAMP. */
   public void addRampValue(FDSParseRecord rec, String id, Double t, Double f, String devcId) {
      // The first record of an ID creates the entry. Later records append their points in file
      // order.
      RampInfo info = d_ramps.computeIfAbsent(id, k -> new RampInfo(k, rec));
      info.records.add(rec);
      // t and f must not be null, because unboxing them into the array would throw.
      info.points.add(new double[] { t, f });
      if (devcId != null) {
         info.devcId = devcId;
      }
   }

   public RampInfo getRampInfo(String id) {
      return (id == null) ? null : d_ramps.get(id);
   }

   /**
    * A new ramp from the points of a RAMP ID, its T values in the input's unit and its F values in
    * the given unit type, or null if no RAMP has that ID. A RAMP driven by a device (DEVC_ID) gets
    * that device as its input when signal is set; otherwise the device is ignored with a warning.
    */
   public Ramp getRamp(String id, IRampInput input, int fUnitType, boolean signal) {
      RampInfo info = getRampInfo(id);
      if (info == null) {
         return null;
      }
      // The ID counts as used even if its device is then ignored, so it gets no "not used"
      // warning.
      d_usedRamps.add(id);

      // Every call builds a new Ramp. Two objects naming one RAMP ID get separate ramps, and each
      // is registered for its device.
      List<Ramp.Entry> entries = new ArrayList<>(info.points.size());
      for (double[] p : info.points) {
         // The stored numbers are read in the input's unit and in fUnitType as they are, without
         // conversion.
         entries.add(new Ramp.Entry(new UnitDouble(p[0], SIUS.unit(input.getUnitType())),
            new UnitDouble(p[1], SIUS.unit(fUnitType))));
      }
      Ramp ramp = new Ramp(entries, input, fUnitType);

      if (info.devcId != null) {
         if (signal) {
            d_signalRamps.put(ramp, info);
         } else {
            addWarning(info.rec, String.format(Intl.intl("Ramp %s cannot be driven by a device."), id),
               Intl.intl("Ignoring DEVC_ID."));
         }
      }
      return ramp;
   }

   /**
    * Runs once all devices are known: connects the device-driven ramps to their devices, and moves
    * RAMP records that nothing used to the additional records. Later calls do nothing.
    */
   public void finishRamps(PinConnParser pinConns) {
      // Only the first call does the work. A second run would repeat the warnings and add the
      // records to the additional records twice.
      if (d_rampsFinished) {
         return;
      }
      d_rampsFinished = true;

      for (Map.Entry<Ramp, RampInfo> e : d_signalRamps.entrySet()) {
         IDoubleOutPin pin = null;
         List<IOutPin> pins = pinConns.getPins(e.getValue().devcId);
         if (pins != null) {
            // The device's first double output pin drives the ramp; other pin types are skipped.
            for (IOutPin p : pins) {
               if (p instanceof IDoubleOutPin) {
                  pin = (IDoubleOutPin) p;
                  break;
               }
            }
         }
         if (pin == null) {
            addWarning(e.getValue().rec,
               String.format(Intl.intl("Could not find device %1$s for ramp %2$s."), e.getValue().devcId, e.getValue().id),
               Intl.intl("Using the ramp's default input."));
         } else {
            // taskSetInput returns a task, which is run at once here.
            e.getKey().taskSetInput(new SignalInput(pin)).run();
         }
      }

      // Ramps are visited in order of first appearance, so unused records keep their file order.
      for (RampInfo info : d_ramps.values()) {
         if (!d_usedRamps.contains(info.id)) {
            addWarning(info.rec, String.format(Intl.intl("Ramp %s is not used by any imported object."), info.id),
               Intl.intl("Adding to additional records section."));
            getParseResult().unparsedRecords.addAll(info.records);
         }
      }
   }

   /** Adds one row of a TABL; vals are its numbers. */
   public void addTableRow(String id, List<Object> vals) {
      List<Double> row = new ArrayList<>(vals.size());
      for (Object o : vals) {
         // Every value must be a Number, otherwise the cast throws ClassCastException.
         row.add(((Number) o).doubleValue());
      }
      // Rows of one ID are kept in the order they were added.
      d_tables.computeIfAbsent(id, k -> new ArrayList<>()).add(row);
   }

   /** The rows of a TABL ID, or null. */
   public List<List<Double>> getTable(String id) {
      return d_tables.get(id);
   }

   public void addMultipler(Multiplier mult) {
      // A later multiplier with the same ID replaces the earlier one.
      d_mults.put(mult.getID(), mult);
   }

   public Multiplier getMultiplier(String id) {
      return d_mults.get(id);
   }
}
