/*
 * Translates control-logic objects into FDS CTRL records. render skips wires and SumOps and writes
 * each ManualCtrl straight from its own FDS text. For any other named control, it fills a CTRL
 * record from the shared PinConnectionRenderer, choosing FUNCTION_TYPE and fields by the control's
 * class. Threshold controls on a numeric signal become CUSTOM functions backed by a generated step
 * ramp, which is collected in a per-call map and handed to RampRenderer after the record is
 * filled. Input wiring is not written here; each record registers its input pin with the
 * pin-connection renderer under INPUT_ID.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroObject;
import eltabex.domain.controls.ADblCompareOp;
import eltabex.domain.controls.AIntCompareOp;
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
import eltabex.domain.controls.ManualCtrl;
import eltabex.domain.controls.NotOp;
import eltabex.domain.controls.OrOp;
import eltabex.domain.controls.SumOp;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class ControlRenderer extends AFDS6UniqueRenderer
{
  /**
   * Source of every CTRL record and the place where input links are registered; the same instance
   * is handed to the other renderers built alongside this one in createRenderers.
   */
  private final PinConnectionRenderer d_pinConnections;

  public ControlRenderer(final FDSNameMap nameMap,
      final PinConnectionRenderer pinConnections)
  {
    super(nameMap);
    d_pinConnections = pinConnections;
  }

  @Override
  public void getPyroTypes(final Set<Class<? extends IPyroObject>> s)
  {
    // Claims every IControl, so wires and SumOps still arrive here and are filtered out in render.
    s.add(IControl.class);
  }

  @Override
  public boolean render(final IFDSRecordRenderer w, final IPyroObject obj)
  {
    final IControl control =  (IControl) obj;
    // Wires and SumOps get no CTRL record of their own; a SumOp's inputs are folded into the
    // integer compare op that reads it (see renderIntCompareOp).
    if( control.isWire() || control instanceof SumOp )
      return false; // skip. these are dealt with directly
    if( control instanceof ManualCtrl ) {
      renderManualCtrl(w, (ManualCtrl)control);
    }
    else if( control.getName() != null ) {
      // Ramps created while filling the record are keyed by their generated RAMP_ID and written
      // after it; the map stays empty for controls that need no ramp.
      final Map<String, Ramp> ramps = new HashMap<>();
      final FDSRenderRecord rec = newControlRec(control);
      // Null means a record for this control's output pin was already produced, so the control is
      // not filled twice; the record itself is not passed to w here.
      if( rec != null )
        render(rec, control, ramps);
      RampRenderer.render(w, ramps, d_pinConnections);
    }
    return false;
  }

  /**
   * Dispatches on the concrete control class to set FUNCTION_TYPE and the class-specific fields;
   * only double comparisons and custom controls may add an entry to ramps.
   */
  private boolean render(final FDSRenderRecord rec, final IControl control,
      final Map<String,Ramp> ramps)
  {
    if( control instanceof SumOp ) {
      // skip. these are only supposed to used as inputs for IntCompareOps
    }
    else if( control instanceof IntGreaterThanOp ) {
      renderIntGreaterThanOp(rec, (IntGreaterThanOp)control);
    }
    else if( control instanceof IntLessThanOp ) {
      renderIntLessThanOp(rec, (IntLessThanOp)control);
    }
    else if( control instanceof IntEqualOp ) {
      renderIntEqualOp(rec, (IntEqualOp)control);
    }
    else if( control instanceof IntNotEqualOp ) {
      renderIntNotEqualOp(rec, (IntNotEqualOp)control);
    }
    else if( control instanceof DblGreaterThanOp ) {
      renderDblCompareOp(rec, ramps, (ADblCompareOp)control, false);
    }
    else if( control instanceof DblLessThanOp ) {
      renderDblCompareOp(rec, ramps, (ADblCompareOp)control, true);
    }
    else if( control instanceof AndOp ) {
      renderAndOp(rec, (AndOp) control);
    }
    else if( control instanceof OrOp ) {
      renderOrOp(rec, (OrOp) control);
    }
    else if( control instanceof NotOp ) {
      renderNotOp(rec, (NotOp)control, ramps);
    }
    else if( control instanceof LatchCtrl ) {
      renderLatchCtrl(rec, (LatchCtrl)control, ramps);
    }
    else if( control instanceof CustomCtrl ) {
      renderCustomCtrl(rec, ramps, (CustomCtrl)control);
    }
    else if( control instanceof TimeDelayCtrl ) {
      renderTimeDelayCtrl(rec, (TimeDelayCtrl)control);
    }
    else if( control instanceof DeadbandCtrl ) {
      renderDeadbandCtrl(rec, (DeadbandCtrl)control);
    }
    else
      assert false;
    return false;
  }

  public void renderManualCtrl(final IFDSRecordRenderer w, final ManualCtrl control)
  {
    // Unlike the other controls, a ManualCtrl is written to w at once, with its own FDS text
    // instead of generated fields.
    final FDSRenderRecord rec = newControlRec(control);
    if( rec != null ) {
      rec.setCustomText(control.getFDSText());
      w.render(rec, control);
    }
  }

  public void renderDeadbandCtrl(final FDSRenderRecord rec,
      final DeadbandCtrl control)
  {
    rec.setValue("FUNCTION_TYPE", "DEADBAND");
    // SETPOINT is set only when exactly one numeric signal feeds the control, because the bounds
    // are converted into that signal's SI base unit; otherwise the record has no SETPOINT.
    final IDoubleOutPin input = getDoubleInput(control);
    if( input != null ) {
      final Unit baseUnit = SIUS.unit(input.getUnitType());
      final double lower = control.getLowerBound().getValue(baseUnit);
      final double upper = control.getUpperBound().getValue(baseUnit);
      rec.setValue("SETPOINT", new FDSArray(lower, upper), false);
    }
    // A trip direction of 0 maps to LOWER, and any other value maps to UPPER.
    rec.setValue("ON_BOUND",
        control.getTripDirection() == 0 ? "LOWER" : "UPPER");
    rec.setValue("INITIAL_STATE", false, false);
    rec.setValue("LATCH", false, false);
    markInputs(rec, control);
  }

  public void renderTimeDelayCtrl(final FDSRenderRecord rec, final TimeDelayCtrl control)
  {
    rec.setValue("FUNCTION_TYPE", "TIME_DELAY");
    rec.setValue("DELAY", control.getTimeDelay());
    rec.setValue("LATCH", false, false);
    rec.setValue("INITIAL_STATE", false, false);
    markInputs(rec, control);
  }

  public void renderCustomCtrl(final FDSRenderRecord rec,
      final Map<String,Ramp> ramps, final CustomCtrl control)
  {
    // Passing the negated initial state makes the ramp's first level match getInitialState: true
    // gives +1 below the first trip value, false gives -1.
    renderCustomRecord(rec, control, newCustomRamp(control,
        !control.getInitialState(), control.getTripValues()), ramps);
  }

  public void renderDblCompareOp(final FDSRenderRecord rec,
      final Map<String,Ramp> ramps, final ADblCompareOp control, final boolean le)
  {
    // For less-than the ramp is +1 below N and -1 above it; for greater-than it is -1 below and +1
    // above, so the sign of the ramp encodes the comparison.
    renderCustomRecord(rec, control, newCustomRamp(control,
        !le, Arrays.asList(control.getN())), ramps);
  }

  private FDSRenderRecord renderCustomRecord(
      final FDSRenderRecord rec, final IControl control,
      final Ramp ramp, final Map<String,Ramp> ramps)
  {
    // When a ramp exists, it gets an ID derived from the record's ID, is stored in ramps under
    // that ID for render to write, and is referenced through RAMP_ID; with no ramp, RAMP_ID is
    // left unset.
    rec.setValue("FUNCTION_TYPE", "CUSTOM");
    if( ramp != null ) {
      final String rampID =
          RampRenderer.createID(getNameMap(), (String)rec.get("ID"), "RAMP");
      ramps.put(rampID, ramp);
      rec.setValue("RAMP_ID", rampID);
    }
    rec.setValue("LATCH", false, false);
    rec.setValue("INITIAL_STATE", false, false);
    markInputs(rec, control);
    return rec;
  }

  private IDoubleOutPin getDoubleInput(final IControl control)
  {
    // Returns the sole source only when the input pin has exactly one connection and that
    // connection is a numeric output pin; zero, several or non-numeric connections give null.
    final Set<?> inputs = control.getInputPin().getConnections();
    if( inputs.size() == 1 ) {
      final Object source = inputs.iterator().next();
      if( source instanceof IDoubleOutPin )
        return (IDoubleOutPin)source;
    }
    return null;
  }

  /**
   * Builds a ramp that is flat between trip values and switches between +1 and -1 across an
   * interval of width 2*step centred on each one. vals must be ascending with positive gaps.
   * Returns null, so no RAMP_ID is set, when there are no values or no single numeric input.
   */
  private Ramp newCustomRamp(final IControl control,
      final boolean initialState, final Collection<UnitDouble> vals)
  {
    if( vals.isEmpty() )
      return null;
    final IDoubleOutPin input = getDoubleInput(control);
    if( input == null )
      return null;
    final int unitType = input.getUnitType(); // need base units, not units of input signal
    final Unit u = SIUS.unit(unitType);
    // Minimal ramp input: only the unit type comes from the signal, the name is empty and the
    // variable is fixed to T.
    final IRampInput ri = new IRampInput() {
      @Override
      public String getName()
      {
        return "";
      }

      @Override
      public int getUnitType()
      {
        return unitType;
      }

      @Override
      public String getTVar()
      {
        return "T";
      }
    };
    // Half-width of each transition. With one value it stays 0.25, unless that value's float
    // resolution exceeds 0.25; then it becomes four times the resolution, so val-step and val+step
    // stay distinct. With several values it is 0.25 times the smallest gap, with gaps capped at 1.
    // For 10, 10.4 and 12 the gaps are 0.4 and 1.6, so step = 0.1, which keeps neighbouring
    // transitions from overlapping.
    final double DEFAULT = 0.25;
    double step = DEFAULT;
    if( vals.size() == 1 ) {
      final double val = vals.iterator().next().getValue(u);
      final float floatRes = theUtil.floatResolution((float)val);
      if( floatRes > step )
        step = 4*floatRes; // floor value
    }
    else {
      double minStep = 1;
      final Iterator<UnitDouble> iter = vals.iterator();
      double lastVal = iter.next().getValue(u);
      while( iter.hasNext() ) {
        final double val = iter.next().getValue(u);
        final double diff = val - lastVal;
        assert diff > 0;
        if( diff < minStep )
          minStep = diff;
        lastVal = val;
      }
      step *= minStep;
    }
    // Each value adds an entry before it and one after it, with the state flipping between them.
    // For the values above and a starting state of true, the entries are (9.9,+1), (10.1,-1),
    // (10.3,-1), (10.5,+1), (11.9,+1) and (12.1,-1). Consecutive pairs share a level, so the ramp
    // is flat between trips.
    boolean curState = !initialState;
    final List<Ramp.Entry> entries = new ArrayList<>(2*vals.size());
    for( final UnitDouble value : vals ) {
      final double val = value.getValue(u);
      UnitDouble rampVal = customStateToRampVal(curState);
      entries.add(new Ramp.Entry(new UnitDouble(val - step, u), rampVal));
      curState = !curState;
      rampVal = customStateToRampVal(curState);
      entries.add(new Ramp.Entry(new UnitDouble(val + step, u), rampVal));
    }
    return new Ramp(entries, ri, 28);
  }

  private UnitDouble customStateToRampVal(final boolean state)
  {
    // Maps a state to +1 or -1 in dimensionless units; only the sign distinguishes the two states.
    return state ? new UnitDouble(1, Unit.ONE) : new UnitDouble(-1, Unit.ONE);
  }

  public void renderIntGreaterThanOp(final FDSRenderRecord rec, final IntGreaterThanOp control)
  {
    // Greater than n is written as at least n+1: n = 3 gives AT_LEAST with N = 4.
    renderIntCompareOp(rec, control, "AT_LEAST", control.getN() + 1, false);
  }

  public void renderIntLessThanOp(final FDSRenderRecord rec, final IntLessThanOp control)
  {
    // Less than n is the negation of at least n, expressed by setting INITIAL_STATE true, the same
    // device renderNotOp uses.
    renderIntCompareOp(rec, control, "AT_LEAST", control.getN(), true);
  }

  public void renderIntEqualOp(final FDSRenderRecord rec, final IntEqualOp control)
  {
    renderIntCompareOp(rec, control, "ONLY", control.getN(), false);
  }
  public void renderIntNotEqualOp(final FDSRenderRecord rec, final IntNotEqualOp control)
  {
    // Not equal is ONLY with INITIAL_STATE true, the negation of the equal case.
    renderIntCompareOp(rec, control, "ONLY", control.getN(), true);
  }

  private void renderIntCompareOp(final FDSRenderRecord rec,
      final AIntCompareOp control, final String funcType,
      final int n, final boolean initialState)
  {
    rec.setValue("FUNCTION_TYPE", funcType);
    rec.setValue("N", n, true);
    rec.setValue("LATCH", false, false);
    rec.setValue("INITIAL_STATE", initialState, false);
    // The compare op is expected to read a single SumOp, whose own inputs become this record's
    // INPUT_IDs because SumOps get no record. With no source or several sources, no inputs are
    // marked.
    final Set<ISignalSource> sources = control.getInputPin().getConnectedSources();
    if( sources.size() == 1 ) {
      final Object onlySource = sources.iterator().next();
      assert onlySource instanceof SumOp;
      markInputs(rec, (SumOp)onlySource);
    }
  }

  public void renderAndOp(final FDSRenderRecord w, final AndOp andOp)
  {
    renderLogicRecord(w, andOp, "ALL");
  }

  public void renderOrOp(final FDSRenderRecord w, final OrOp orOp)
  {
    renderLogicRecord(w, orOp, "ANY");
  }

  public void renderNotOp(final FDSRenderRecord rec, final NotOp op, final Map<String,Ramp> ramps)
  {
    renderLogicRecord(rec, op, "ALL"); // no unary operator op
    // Set after renderLogicRecord so that it overrides the false written there; an ALL function
    // with INITIAL_STATE true is how a NOT is expressed.
    rec.setValue("INITIAL_STATE", true);
  }

  public void renderLatchCtrl(final FDSRenderRecord rec, final LatchCtrl op, final Map<String,Ramp> ramps)
  {
    renderLogicRecord(rec, op, "ALL");
    // Likewise overrides the LATCH false that renderLogicRecord has just written.
    rec.setValue("LATCH", true);
  }

  private FDSRenderRecord renderLogicRecord(final FDSRenderRecord w,
      final IControl control, final String fdsType)
  {
    w.setValue("FUNCTION_TYPE", fdsType);
    w.setValue("INITIAL_STATE", false, false);
    w.setValue("LATCH", false, false);
    markInputs(w, control);
    return w;
  }

  private void markInputs(final FDSRenderRecord rec, final ISignalSink control)
  {
    // Registers the control's input pin with the pin-connection renderer under INPUT_ID; the IDs
    // themselves are filled from that pin's connections by that renderer.
    d_pinConnections.markForInputRetrieval(control.getInputPin(), rec,
        "INPUT_ID", "INPUT_ID");
  }

  private FDSRenderRecord newControlRec(final ISignalSource control)
  {
    // Keyed on the first output pin only. The pin-connection renderer reports through v2 whether
    // the record is new, which keeps each control to one filled record.
    final IOutPin pin = control.getOutputPins().get(0);
    final Pair<FDSRenderRecord,Boolean> recPair =
        d_pinConnections.generateRecord("CTRL", "ID", pin);
    if( !recPair.v2 )
      return null; // already generated
    else
      return recPair.v1;
  }
}
