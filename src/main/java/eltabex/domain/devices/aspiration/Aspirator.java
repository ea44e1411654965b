/*
 * Models an aspirating point device that takes one aspiration measurement, fed by connected
 * AspiratorSampler devices. Each connection is a SamplerLine that holds that sampler's flowrate
 * and delay, stored in a map keyed by sampler, so a sampler has at most one line here. Samplers
 * are recorded as weak dependencies. When one is replaced, taskReplaceDep builds an undoable task
 * that moves the old line's settings to the replacement. Every mutator calls changedEvt. The
 * measurement output and the freeze pin belong to their device, so clone and readObject rebuild
 * them for the new object.
 */
package eltabex.domain.devices.aspiration;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.APointSrcDevc;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Task;

public class Aspirator extends APointSrcDevc implements IMeasurer, IDirectDependent
{

  static final long serialVersionUID = 1;

  private UnitDouble d_bypassFlowrate;
  /**
   * Maps each connected sampler to its line, so putting a second line for the same sampler
   * overwrites the first.
   */
  private Map<AspiratorSampler, SamplerLine> d_samplerLines; //the keys here all get added/removed via IDeps

  private Object d_outPin; //held as Object so older files storing a bare DoubleOutPin can be converted to MeasureOutInfo
  private OneLogicInPin d_freezePin;

  private static final IPrimProps s_primProps = new IPrimProps.Vertex(Color.DARK_GRAY, 10);


  public Aspirator(String name, FreePointLoc loc)
  {
    // The default bypass flowrate is zero.
    this(name, SIUS.newud(0.0, 38), loc);
  }

  public Aspirator(String name, UnitDouble bypassFlowrate, FreePointLoc loc)
  {
    super(name, loc);

    d_bypassFlowrate = bypassFlowrate;

    // The output starts as a MeasureOutInfo wrapping a fresh pin that this device owns.
    d_outPin = createOutInfo(new DoubleOutPin(this, Quantity.ASPIRATION.unitType));
    d_samplerLines = new LinkedIdentityHashMap<>();
    d_freezePin = new OneLogicInPin(this);
  }

  private MeasureOutInfo createOutInfo(IDoubleOutPin pin)
  {
    return new MeasureOutInfo(this, true, pin, Intl.intl("ALARM"));
  }

  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
  {
    s.defaultReadObject();

    // Files older than version 29 stored the bare pin in d_outPin. It is wrapped here, so the
    // later casts to MeasureOutInfo hold.
    if(EltaBexObjectInputStream.getVersion(s) < 29)
    {
      assert d_outPin instanceof IDoubleOutPin;
      d_outPin = createOutInfo((IDoubleOutPin)d_outPin);
    }

    // A deserialized map of some other type is copied into a LinkedIdentityHashMap, so all
    // instances share one map type.
    if(!(d_samplerLines instanceof LinkedIdentityHashMap))
      d_samplerLines = new LinkedIdentityHashMap<>(d_samplerLines);

    // Data saved without a freeze pin gets a new one owned by this device.
    if(d_freezePin == null)
      d_freezePin = new OneLogicInPin(this);
  }

  @Override
  public Object clone()
  {
    Aspirator out = (Aspirator)super.clone();

    //give the clone its own map instead of the one shared by super.clone()
    out.d_samplerLines = new LinkedIdentityHashMap<>();
    out.d_samplerLines.putAll(d_samplerLines);

    // The measurement info and freeze pin are cloned with the clone as their owner, so its pins do
    // not point back at this instance.
    out.d_outPin = ((MeasureOutInfo)d_outPin).clone(out);
    out.d_freezePin = (OneLogicInPin) d_freezePin.clone(out);

    return out;
  }

  @Override
  public boolean equals(Object o)
  {
    if(!(o instanceof Aspirator))
      return false;

    Aspirator other = (Aspirator)o;

    return
        super.equals(o) &&
        d_bypassFlowrate.equals(other.d_bypassFlowrate) &&
        d_outPin.equals(other.d_outPin) &&
        Util.identityMapsEqual(d_samplerLines, other.d_samplerLines) &&
        d_freezePin.equals(other.d_freezePin);
  }

  @Override
  public boolean latches(ILogicOutPin logicout)
  {
    //latching follows the measurement settings
    return getMsrInfo().latches();
  }

  private static boolean sampLinesEqual(Collection<SamplerLine> thisLines,
                                        Collection<SamplerLine> otherLines)
  {
    for(SamplerLine thisLine : thisLines)
    {
      boolean thisFound = false;
      for(SamplerLine otherLine : otherLines)
      {
        if(thisLine.equals(otherLine))
        {
          thisFound = true;
          break;
        }
      }

      if(!thisFound)
        return false;
    }

    return true;
  }

  @Override
  public OneLogicInPin getFreezePin()
  {
    return d_freezePin;
  }

  @Override
  public List<? extends IOutPin> getOutputPins()
  {
    List<IOutPin> out = new ArrayList<>(2);
    ((MeasureOutInfo)d_outPin).getPins(out);
    return out;
  }

  @Override
  public int getNumMeasurements()
  {
    return 1;
  }

  public IQuantity getQuantity()
  {
    return Quantity.ASPIRATION.create();
  }

  @Override
  public IQuantity getQuantity(int i)
  {
    // Only one measurement exists, so every index returns the same quantity.
    return getQuantity();
  }

  public MeasureOutInfo getMsrInfo()
  {
    return (MeasureOutInfo)d_outPin;
  }

  @Override
  public MeasureOutInfo getMsrInfo(int i)
  {
    return getMsrInfo();
  }

  public UnitDouble getBypassFlowrate()
  {
    return d_bypassFlowrate;
  }

  public void setBypassFlowrate(UnitDouble ud)
  {
    d_bypassFlowrate = ud;
    changedEvt();
  }

  public void setSamplerLines(Collection<SamplerLine> lines)
  {
    // Updates stay paused while the map is rebuilt, so the changedEvt raised for each line fires
    // inside the paused span. If a sampler appears twice in lines, the later line wins, and an
    // empty collection leaves no lines.
    pauseUpdates();

    d_samplerLines.clear();
    for(SamplerLine line : lines)
      setSamplerLine(line);

    changedEvt();

    resumeUpdates();
  }

  public Collection<SamplerLine> getSamplerLines()
  {
    // Returns a read-only view, so callers see later changes but cannot edit the map directly.
    return Collections.unmodifiableCollection(d_samplerLines.values());
  }

  public void setSamplerLine(SamplerLine line)
  {
    // The key is taken from the line itself, so a new line for an already connected sampler
    // replaces the old one.
    d_samplerLines.put(line.d_sampler, line);
    changedEvt();
  }

  public boolean removeSamplerLine(AspiratorSampler sampler)
  {
    SamplerLine line = d_samplerLines.remove(sampler);
    // changedEvt fires only when a line was actually removed, and the return value reports the
    // same thing.
    if(line != null)
    {
      changedEvt();
      return true;
    }
    else
      return false;
  }

  public SamplerLine getSamplerLine(AspiratorSampler sampler)
  {
    return d_samplerLines.get(sampler);
  }

  public boolean isConnectedTo(AspiratorSampler sampler)
  {
    return d_samplerLines.containsKey(sampler);
  }

  @Override
  public void takeDepSnapshot(DepList out)
  {
    // Only the samplers, not the lines, are dependencies. They are weak links, and the map keys
    // change as those dependencies change.
    out.add(DLink.WEAK, d_samplerLines.keySet());
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T depe,
                                                                Set<T> reps)
  {
    // taskReplaceDep casts any non-null replacement to AspiratorSampler, and the candidates are
    // filtered with that class.
    Util.keepIfNullOr(reps, AspiratorSampler.class);
  }

  @Override@SuppressWarnings("unchecked")
  public Task taskReplaceDep(IPyroObject dep,
                             IPyroObject rep)
  {
    // Only sampler dependencies get a task. Any other dependency returns null.
    if(dep instanceof AspiratorSampler)
    {

      final Object old = dep;
      final Object replacement = rep;
      return new AUndoableTask()
      {
        private SamplerLine d_oldLine;
        private SamplerLine d_newLine;

        @Override
        public void undo()
        {
          // Puts back the old line; a line added for the replacement in run is removed.
          if(d_newLine != null)
            d_samplerLines.remove(d_newLine.d_sampler);
          d_samplerLines.put(d_oldLine.d_sampler, d_oldLine);
          changedEvt();
        }

        @Override
        public void run()
        {
          // Example: if S1 has a line with flowrate f and delay d and is replaced by S2, S1's line
          // is removed and S2 gets a line with f and d. If S2 is already connected, its existing
          // line is kept, and S1 is simply disconnected.
          d_oldLine = d_samplerLines.remove(old);
          d_newLine = null;
          if(replacement != null && !d_samplerLines.containsKey(replacement))  //make sure it's free
          {
            AspiratorSampler samp = (AspiratorSampler)replacement;
            // The new line copies flowrate and delay from the old one, so the replacement keeps
            // S1's settings.
            SamplerLine newline = new SamplerLine(samp, d_oldLine.d_flowrate, d_oldLine.d_delay);
            d_samplerLines.put(samp, newline);
            d_newLine = newline;
          }

          changedEvt();
        }
      };
    }
    else return null;
  }

  @Override
  public Task taskUpdateDep(IPyroObject dep,
                            Collection<Object> upds)
  {
    // Changes inside a sampler need no change here, so the task does nothing.
    return EmptyTask.INSTANCE;
  }

  /**
   * An immutable link from one sampler to its flowrate and delay. Equality and hashCode both cover
   * all three fields, so equal lines hash alike.
   */
  public static class SamplerLine implements Serializable
  {
    static final long serialVersionUID = 1;

    public final AspiratorSampler d_sampler;
    public final UnitDouble d_flowrate;
    public final UnitDouble d_delay;

    public SamplerLine(AspiratorSampler sampler)
    {
      // With no settings given, the line has zero flowrate and a zero-second delay.
      this(sampler, SIUS.newud(0.0, 38), new UnitDouble(0.0, SI.SECOND));
    }

    public SamplerLine(AspiratorSampler sampler,
                       UnitDouble flowrate,
                       UnitDouble delay)
    {
      d_sampler = sampler;
      d_flowrate = flowrate;
      d_delay = delay;
    }

    @Override
    public boolean equals(Object o)
    {
      if(o == this)
        return true;
      else if(o instanceof SamplerLine)
      {
        SamplerLine other = (SamplerLine)o;
        return d_sampler.equals(other.d_sampler) &&
               d_flowrate.equals(other.d_flowrate) &&
               d_delay.equals(other.d_delay);
      }
      else
        return false;
    }

    @Override
    public int hashCode()
    {
      return d_sampler.hashCode() + d_flowrate.hashCode() + d_delay.hashCode();
    }
  }

  @Override
  protected IPrimProps getPrimProps()
  {
    // One shared set of drawing properties serves every Aspirator.
    return s_primProps;
  }
}
