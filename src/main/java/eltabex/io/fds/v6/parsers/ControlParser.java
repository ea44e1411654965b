/*
 * Turns FDS CTRL records into either simulation-control devices (KILL, RESTART) or small graphs of
 * control objects, wiring their input pins by ID through the shared PinConnParser. process()
 * dispatches on FUNCTION_TYPE to one builder per type. Several builders chain an optional latch
 * and an optional inverter on top of the core control, and the outermost object is what gets the
 * record's ID as its output name. Deadband and custom controls are kept in a list so that
 * finish(), called after all records, can switch their double input pins to SI units.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.controls.AControl;
import eltabex.domain.controls.AndOp;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.DblGreaterThanOp;
import eltabex.domain.controls.DblLessThanOp;
import eltabex.domain.controls.DeadbandCtrl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.IntEqualOp;
import eltabex.domain.controls.IntGreaterThanOp;
import eltabex.domain.controls.IntLessThanOp;
import eltabex.domain.controls.IntNotEqualOp;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.NotOp;
import eltabex.domain.controls.OrOp;
import eltabex.domain.controls.SumOp;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.simctrl.ASimCtrlDevice;
import eltabex.domain.devices.simctrl.KillDevice;
import eltabex.domain.devices.simctrl.RestartFileDevc;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public class ControlParser extends AFDS6Parser {
    /**
     * Shared with the other parsers: holds the registry of output names and the pending input
     * connections that INPUT_ID lists create.
     */
    private final PinConnParser d_pinConns;
    /**
     * Controls whose input pin is an IDoubleInPin; only parseDeadBand and parseCustom add to it,
     * and finish() walks it.
     */
    private final List<IControl> d_doubleInCtrls;

    public ControlParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns) {
        super(parsingInfo);
        d_pinConns = pinConns;
        d_doubleInCtrls = new ArrayList<IControl>();
    }

    @Override
    public void getRecordTypes(Set<String> recordTypes) {
        // Only CTRL records are routed to this parser.
        recordTypes.add("CTRL");
    }

    @Override
    public void getUnsupportedFields(String recordType,
                                     Map<String, String> unsupportedFields)
    {
        // Each listed field maps to the same "UNSUPPORTED" marker; none of them is read anywhere
        // in this class.
        unsupportedFields.put("CONSTANT", "UNSUPPORTED");
        unsupportedFields.put("DIFFERENTIAL_GAIN", "UNSUPPORTED");
        unsupportedFields.put("EVACUATION", "UNSUPPORTED");
        unsupportedFields.put("INTEGRAL_GAIN", "UNSUPPORTED");
        unsupportedFields.put("PROPORTIONAL_GAIN", "UNSUPPORTED");
        unsupportedFields.put("TARGET_VALUE", "UNSUPPORTED");
        unsupportedFields.put("TRIP_DIRECTION", "UNSUPPORTED");
    }

    /**
     * Returns false when the record is left to the additional-records section, and true when it
     * was consumed, including the duplicate-ID case where the control is dropped.
     */
    @Override
    public boolean process(FDSParseRecord record) throws
        FDSRecordFormatException
    {
        String id = record.get("ID");
        if ((id == null) || id.trim().equals("")) {
            addWarning(record, Intl.intl("Control has no ID."),
                               Intl.intl("Adding control to additional " +
                                         "records section."));

            return false;
        }

        // The ID becomes an output name, so a clash with an already registered name makes the
        // record unusable; it is consumed rather than kept as an extra record.
        if (d_pinConns.outputNameExists(id)) {
            addWarning(record, Intl.intl("CTRL ID is not unique across " +
                                         "all controls and devices."),
                               Intl.intl("Ignoring control."));

            return true;
        }

        String functionType = record.get("FUNCTION_TYPE");
        if (functionType == null) {
            addWarning(record, Intl.intl("Control has no function type " +
                                         "specified."),
                               Intl.intl("Adding control to additional " +
                                         "records section."));

            return false;
        }

        // KILL and RESTART build devices, not controls: they are added to the container's device
        // list and, unlike controls, register no output name here.
        if (functionType.equals("KILL") || functionType.equals("RESTART")) {
            ASimCtrlDevice dev;

            if (functionType.equals("KILL")) {
                dev = parseKill(record, id);
            } else {
                dev = parseRestart(record, id);
            }

            // Input IDs are recorded before the existence check, so they are marked even when the
            // check makes the method return early.
            markInputRetrieval(record, dev);

            // A nonzero status ends processing, and convertToReturn maps it to this method's
            // boolean result.
            final int result = this.existsStatus(record, dev,
                                                 IDevice.class);
            if (result != 0) {
                return convertToReturn(result);
            }

            this.getContainer().getDevices().add(dev);
            flagObjectAdded(dev);

            return true;
        }

        // Each builder returns the outermost object of the chain it built, which may be a NotOp or
        // LatchCtrl wrapped around the core control.
        IControl ctrl = null;
        if (functionType.equals("ANY")) {
            ctrl = parseAny(record);
        } else if (functionType.equals("ALL")) {
            ctrl = parseAll(record);
        } else if (functionType.equals("ONLY")) {
            ctrl = parseOnly(record);
        } else if (functionType.equals("AT_LEAST")) {
            ctrl = parseAtLeast(record);
        } else if (functionType.equals("TIME_DELAY")) {
            ctrl = parseTimeDelay(record);
        } else if (functionType.equals("CUSTOM")) {
            ctrl = parseCustom(record);
        } else if (functionType.equals("DEADBAND")) {
            ctrl = parseDeadBand(record);
        } else {
            addWarning(record,
                       String.format(Intl.intl("Unknown control function " +
                                               "type, %s."),
                                     functionType),
                       Intl.intl("Adding control to additional records " +
                                 "section."));

            return false;
        }

        // Deadband parsing may return null after a warning. In that case the record is
        // reported as not handled and no output name is registered.
        if (ctrl != null) {
            ctrl.setName(id);
            // Output pin 0 of the outermost control is the one other records can reference by this
            // ID.
            d_pinConns.addOutputName(ctrl.getOutputPins().get(0), id);
        }

        return ctrl != null;
    }

    /**
     * Must run after every record has gone through process(), since only controls already in the
     * list have their input units changed.
     */
    public void finish() throws FDSRecordFormatException {
        for (IControl ctrl : d_doubleInCtrls) {
            ((IDoubleInPin)ctrl.getInputPin()).
                changeInputUnits(SIUS.getInstance());
        }
    }

    private RestartFileDevc parseRestart(FDSParseRecord record, String id) {
        return new RestartFileDevc(id);
    }

    private KillDevice parseKill(FDSParseRecord record, String id) {
        return new KillDevice(id);
    }

    /**
     * Returns null after a warning when ON_BOUND is neither LOWER nor UPPER or SETPOINT is
     * missing; process() then reports the record as not handled.
     */
    private IControl parseDeadBand(FDSParseRecord record) {
        int bound;
        String onBoundStr = record.get("ON_BOUND", true);
        if (onBoundStr.equals("LOWER")) {
            // Lower bound
            bound = 0;
        } else if (onBoundStr.equals("UPPER")) {
            // Upper bound
            bound = 1;
        } else {
            addWarning(record,
                       String.format(Intl.intl("Unknown on-bound, %s."),
                                     onBoundStr),
                       Intl.intl("Adding control to additional records."));
            return null;
        }

        if (!record.contains("SETPOINT")) {
            addWarning(record,
                       Intl.intl("Deadband control has no setpoint."),
                       Intl.intl("Adding control to additional records."));
            return null;
        }

        // The first two SETPOINT entries are passed as dimensionless doubles; their real units are
        // set later by finish().
        FDSArray setpoint = record.getArray("SETPOINT", true);
        DeadbandCtrl ctrl = new DeadbandCtrl(bound,
                                             new UnitDouble((Double)
                                                            setpoint.get(0),
                                                            Unit.ONE),
                                             new UnitDouble((Double)
                                                            setpoint.get(1),
                                                            Unit.ONE));
        markInputRetrieval(record, ctrl);
        d_doubleInCtrls.add(ctrl);

        // Input IDs were marked on the deadband itself, so the latch and inverter only sit
        // downstream of it.
        return parseInvertAndLatch(record, ctrl);
    }

    private IControl parseCustom(FDSParseRecord record) throws
        FDSRecordFormatException
    {
        // A missing RAMP_ID or an unknown ramp throws instead of returning false, so the record is
        // rejected as malformed.
        String rampId = record.get("RAMP_ID");
        if (rampId == null) {
            throw new FDSRecordFormatException(record, Intl.intl("Custom " +
                                                                 "control " +
                                                                 "has no " +
                                                                 "ramp " +
                                                                 "function."));
        }

        // Create a dummy ramp input for use with parsing.
        IRampInput rampInput = new IRampInput() {
            @Override
            public String getName() {
                return "";
            }
            @Override
            public int getUnitType() {
                return 28;
            }
            @Override
            public String getTVar() {
                return "T";
            }
        };
        // The dummy input only gives the ramp lookup a time variable name "T" and a unit type that
        // matches the argument passed here.
        Ramp ramp = getParsingInfo().getRamp(rampId, rampInput, 28, false);
        if (ramp == null) {
            throw new FDSRecordFormatException(record,
                                               String.format(Intl.intl("Could " +
                                                                       "not " +
                                                                       "find " +
                                                                       "ramp " +
                                                                       "with " +
                                                                       "id, " +
                                                                       "%s."),
                                                             rampId));
        }

        // data.v1 holds the interpolated zero-crossing times and data.v2 whether the ramp starts
        // at a value of zero or above.
        Pair<List<UnitDouble>, Boolean> data = parseCustomRamp(ramp);
        if (data.v1.isEmpty()) {
            throw new FDSRecordFormatException(record,
                                               Intl.intl("Custom ramp " +
                                                         "contains no " +
                                                         "zero-crossings."));
        }
        AControl ctrl;
        // A single crossing needs only one threshold comparison, and the starting sign picks its
        // direction; two or more crossings go to CustomCtrl with the full list.
        if (data.v1.size() == 1) {
            UnitDouble t = data.v1.iterator().next();
            if (data.v2.booleanValue()) {
                ctrl = new DblLessThanOp(t);
            } else {
                ctrl = new DblGreaterThanOp(t);
            }
        } else {
            ctrl = new CustomCtrl(data.v2.booleanValue(),
                                  data.v1);
        }
        markInputRetrieval(record, ctrl);
        // Listed so finish() converts this control's double input to SI units, just as for
        // deadband controls.
        d_doubleInCtrls.add(ctrl);
        return ctrl;
    }

    /**
     * Linearly interpolates every sign change of a ramp's f(t). For example, entries (0, -1), (2,
     * 1), (4, -3) give crossings at t = 1 and t = 3, with v2 false because f(0) is negative.
     */
    private Pair<List<UnitDouble>, Boolean> parseCustomRamp(Ramp ramp) {
        Collection<Ramp.Entry> records = ramp.getRecords();

        // If the ramp contains no entries, there are no zero-crossings.
        if (records.isEmpty()) {
            return new Pair<List<UnitDouble>, Boolean>(new ArrayList<UnitDouble>(),
                                                       Boolean.valueOf(false));
        }

        // Sort the values by t.
        SortedMap<Double, Double> data = new TreeMap<Double, Double>();
        // Entries are keyed by t, so a later entry with the same t replaces an earlier one; the
        // TreeMap also makes the scan go in increasing t.
        for (Ramp.Entry entry : records) {
            data.put(Double.valueOf(entry.t.getValueNoUnit()),
                     Double.valueOf(entry.f.getValueNoUnit()));
        }

        // Calculate the zero-crossings.
        List<UnitDouble> zeroCrossings = new ArrayList<UnitDouble>();
        // Taken from the smallest t, which the sorted map gives first.
        boolean initialPlus = data.values().iterator().next().
            doubleValue() >= 0;
        Iterator<Map.Entry<Double, Double>> it = data.entrySet().iterator();
        Map.Entry<Double, Double> lastElem = it.next();
        while (it.hasNext()) {
            Map.Entry<Double, Double> currElem = it.next();

            // Zero counts as non-negative, so a step from -1 to 0 is a crossing, and one at the
            // point with value 0, while a step from 0 to 2 is not.
            if (((currElem.getValue().doubleValue() < 0) &&
                 (lastElem.getValue().doubleValue() >= 0)) ||
                ((currElem.getValue().doubleValue() >= 0) &&
                 (lastElem.getValue().doubleValue() < 0)))
            {
                // a is the slope and b the intercept of the line through the two points; the signs
                // differ, so the values differ and a is never zero. For (0, -1) and (2, 1): a = 1,
                // b = 1 - 2 = -1, zero = 1.
                double a = (currElem.getValue().doubleValue() -
                            lastElem.getValue().doubleValue()) /
                           (currElem.getKey().doubleValue() -
                            lastElem.getKey().doubleValue());
                double b = currElem.getValue().doubleValue() -
                           a * (currElem.getKey().doubleValue());

                double zero = -b / a;

                zeroCrossings.add(new UnitDouble(zero, Unit.ONE));
            }

            lastElem = currElem;
        }

        return new Pair<List<UnitDouble>, Boolean>(zeroCrossings,
                                                   Boolean.valueOf(initialPlus));
    }

    /**
     * DELAY is passed on as the UnitDouble the record holds.
     */
    private IControl parseTimeDelay(FDSParseRecord record) {
        UnitDouble time = (UnitDouble)record.get("DELAY", true);
        TimeDelayCtrl ctrl = new TimeDelayCtrl(time);
        markInputRetrieval(record, ctrl);
        return parseInvertAndLatch(record, ctrl);
    }

    /**
     * Inputs are combined by an AndOp; LATCH and INITIAL_STATE then decide the wrapping.
     */
    private IControl parseAll(FDSParseRecord record) {
        AndOp ctrl = new AndOp();
        markInputRetrieval(record, ctrl);
        return parseInvertAndLatch(record, ctrl);
    }

    /**
     * Same as parseAll but with an OrOp combining the inputs.
     */
    private IControl parseAny(FDSParseRecord record) {
        OrOp ctrl = new OrOp();
        markInputRetrieval(record, ctrl);
        return parseInvertAndLatch(record, ctrl);
    }

    /**
     * The inputs feed a SumOp, and its total is compared with N. INITIAL_STATE selects the
     * comparison instead of adding a NotOp, so only a latch can wrap the result.
     */
    private IControl parseAtLeast(FDSParseRecord record) {
        SumOp sumCtrl = new SumOp();
        markInputRetrieval(record, sumCtrl);

        boolean initialState = (Boolean)record.get("INITIAL_STATE", true);
        int n = record.getInteger("N", true);

        IControl ctrl;
        if (initialState) {
            ctrl = new IntLessThanOp(n);
        } else {
            // The threshold is shifted by one, so N = 3 with INITIAL_STATE false gives
            // IntGreaterThanOp(2).
            ctrl = new IntGreaterThanOp(n-1);
        }
        // The SumOp has no output name of its own; it is reachable only through this connection to
        // the comparison.
        ctrl.getInputPin().connect(sumCtrl.getOutputPins().get(0));
        return parseLatch(record, ctrl);
    }

    /**
     * Same structure as parseAtLeast, but the sum is tested for equality or inequality with N,
     * chosen by INITIAL_STATE.
     */
    private IControl parseOnly(FDSParseRecord record) {
        SumOp sumCtrl = new SumOp();
        markInputRetrieval(record, sumCtrl);

        boolean initialState = (Boolean)record.get("INITIAL_STATE", true);
        int n = (Integer)record.get("N", true);

        IControl ctrl;
        if (initialState) {
            ctrl = new IntNotEqualOp(n);
        } else {
            ctrl = new IntEqualOp(n);
        }
        ctrl.getInputPin().connect(sumCtrl.getOutputPins().get(0));
        return parseLatch(record, ctrl);
    }

    private IControl parseInvertAndLatch(FDSParseRecord record, IControl input) {
        // The latch is applied first and the NotOp wraps it, so inversion acts on the latched
        // signal.
        return parseInvert(record, parseLatch(record, input));
    }

    /**
     * When LATCH is set, a LatchCtrl is connected to output pin 0 of the input control and
     * returned in its place.
     */
    private IControl parseLatch(FDSParseRecord record, IControl input) {
        if (record.getBoolean("LATCH", true)) {
            LatchCtrl latch = new LatchCtrl();
            latch.getInputPin().connect(input.getOutputPins().get(0));
            return latch;
        }

        return input;
    }

    /**
     * When INITIAL_STATE is true, a NotOp is connected to output pin 0 of the input control and
     * returned in its place.
     */
    private IControl parseInvert(FDSParseRecord record, IControl input) {
        if (record.getBoolean("INITIAL_STATE", true)) {
            NotOp op = new NotOp();
            op.getInputPin().connect(input.getOutputPins().get(0));
            return op;
        }

        return input;
    }

    private void markInputRetrieval(FDSParseRecord record,
                                    ISignalSink snk)
    {
        // The INPUT_ID names and this sink's input pin are handed to the shared PinConnParser,
        // which records them for retrieval; no connection is made in this class.
        List<String> inputs = record.getList("INPUT_ID", false);
        d_pinConns.markInputForRetrieval(record, snk.getInputPin(), inputs);
    }
}
