/*
 * Models a point sampling device that takes one measurement: the density of the predefined soot
 * species, reported through an alarm-style output with a freeze pin. An Aspirator links to it
 * through a SamplerLine, but the sampler itself keeps no reference back. The sampler's own
 * dependency is the soot species, taken as a strong link, and it offers no replacement or update
 * work, so its dependency tasks do nothing. As in Aspirator, clone and readObject give each
 * instance its own output and freeze pins.
 */
package eltabex.domain.devices.aspiration;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.ExSpecList;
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
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.util.Util;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

public class AspiratorSampler extends APointSrcDevc implements IMeasurer, ILatchable, IDirectDependent
{
  static final long serialVersionUID = 1;

  private Object d_outPin; //held as Object so older files storing a bare DoubleOutPin can be converted to MeasureOutInfo
  private OneLogicInPin d_freezePin;

  private static final IPrimProps s_primProps = new IPrimProps.Vertex(Color.LIGHT_GRAY, 10);

  public AspiratorSampler(String name, FreePointLoc loc)
  {
    super(name, loc);

    // The output starts as a MeasureOutInfo wrapping a fresh pin owned by this sampler.
    d_outPin = createOutInfo(new DoubleOutPin(this, 40));
    d_freezePin = new OneLogicInPin(this);
  }

  @Override
  public boolean latches(ILogicOutPin logicout)
  {
    //latching follows the measurement settings
    return getMsrInfo().latches();
  }

  private MeasureOutInfo createOutInfo(IDoubleOutPin pin)
  {
    return new MeasureOutInfo(this, true, pin, Intl.intl("ALARM"));
  }

  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
  {
    s.defaultReadObject();

    // Unlike Aspirator, the version is only checked on a EltaBexObjectInputStream; other streams
    // skip the conversion and must already hold a MeasureOutInfo.
    if(s instanceof EltaBexObjectInputStream && ((EltaBexObjectInputStream)s).getVersion() < 29)
    {
      assert d_outPin instanceof IDoubleOutPin;
      d_outPin = createOutInfo((IDoubleOutPin)d_outPin);
    }

    // Data saved without a freeze pin gets a new one owned by this sampler.
    if(d_freezePin == null)
      d_freezePin = new OneLogicInPin(this);
  }

  @Override
  public Object clone()
  {
    AspiratorSampler out = (AspiratorSampler)super.clone();

    // The output info and freeze pin are cloned with the clone as owner, so the copy's pins belong
    // to the copy.
    out.d_outPin = ((MeasureOutInfo)d_outPin).clone(out);
    out.d_freezePin = (OneLogicInPin) d_freezePin.clone(out);

    return out;
  }

  @Override
  public boolean equals(Object o)
  {
    if(o == this)
      return true;
    else if(!(o instanceof AspiratorSampler))
      return false;

    return  super.equals(o) &&
            d_outPin.equals(((AspiratorSampler)o).d_outPin) &&
            d_freezePin.equals(((AspiratorSampler)o).d_freezePin);
  }

  @Override
  public OneLogicInPin getFreezePin()
  {
    return d_freezePin;
  }

  @Override
  public int getNumMeasurements()
  {
    return 1;
  }

  public IQuantity getQuantity()
  {
    // A new quantity object is built on each call. It always names the predefined soot species.
    return Quantity.SPEC_DENSITY.create(ExSpecList.getPredefinedSpecies("SOOT"));
  }

  @Override
  public IQuantity getQuantity(int i)
  {
    return getQuantity();
  }

  /** The sampled soot is a dependency, as a measurer's species is, so the FDS export writes it. */
  @Override
  public void takeDepSnapshot(DepList list)
  {
    QuantityUtil.takeDepSnapshot(list, DLink.STRONG, getQuantity());
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> replacements)
  {
    // The filter is applied through Util.keepOnlyNull, and taskReplaceDep below does nothing
    // whichever replacement is chosen.
    Util.keepOnlyNull(replacements);
  }

  @Override
  public Task taskReplaceDep(IPyroObject oldDep, IPyroObject newDep)
  {
    return EmptyTask.INSTANCE;
  }

  @Override
  public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
  {
    return EmptyTask.INSTANCE;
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

  @Override
  public List<? extends IOutPin> getOutputPins()
  {
    List<IOutPin> out = new ArrayList<>(2);
    // The single MeasureOutInfo supplies every output pin this sampler exposes.
    getMsrInfo().getPins(out);
    return out;
  }

  @Override
  protected IPrimProps getPrimProps()
  {
    // One shared set of drawing properties serves every sampler.
    return s_primProps;
  }

}
