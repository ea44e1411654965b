package eltabex.domain.devices;

import java.io.Serializable;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * The alarm of a measured value: its set point (FDS SETPOINT) and trip flags. Immutable.
 */
public final class AlarmInfo implements Serializable
{
  static final long serialVersionUID = 1L;

  public final UnitDouble setpoint;
  /** See {@link TripFlags}. */
  public final int tripFlags;

  /** An alarm that latches (the FDS default). */
  public AlarmInfo(UnitDouble setpoint)
  {
    // Latches and is not initially on: TripFlags.LATCH alone, value 1.
    this(setpoint, TripFlags.LATCH);
  }

  public AlarmInfo(UnitDouble setpoint, int tripFlags)
  {
    this.setpoint = setpoint;
    // Any int is kept unchecked, including bits beyond LATCH and INITIALLY_ON, and the whole value
    // counts in equals.
    this.tripFlags = tripFlags;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof AlarmInfo && ((AlarmInfo) o).tripFlags == tripFlags && theUtil.equal(((AlarmInfo) o).setpoint, setpoint);
  }

  @Override
  public int hashCode()
  {
    return theUtil.hashCode(setpoint) * 31 + tripFlags;
  }
}
