/*
 * Models a pressure-coefficient probe at an attached surface point. The quantity is fixed by the
 * constructor. The one added setting, a characteristic velocity, changes only through
 * setCharacteristicVel, which calls changedEvt after storing it. Equality compares the base fields
 * first and then the velocity.
 */
package eltabex.domain.devices.measurers;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.Quantity;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * The pressure coefficient on a surface (FDS 'PRESSURE COEFFICIENT', CHARACTERISTIC_VELOCITY on
 * its PROP).
 */
public class PressureCoeffMeasurer extends SolidPointMeasurer
{
  static final long serialVersionUID = 1L;

  /**
   * Held exactly as given, with no unit or range check; the setter replaces the whole value.
   */
  private UnitDouble d_charVel;

  /** With the FDS default characteristic velocity of 1 m/s. */
  public PressureCoeffMeasurer ( String name, AttachedPointLoc loc )
  {
    this( name, SIUS.newud( 1.0, 8 ), loc );
  }

  public PressureCoeffMeasurer ( String name, UnitDouble charVel, AttachedPointLoc loc )
  {
    super( name, Quantity.PRESSURE_COEFFICIENT.create(), loc );
    d_charVel = charVel;
  }

  public UnitDouble getCharacteristicVel () { return d_charVel; }

  public void setCharacteristicVel ( UnitDouble vel )
  {
    d_charVel = vel;
    // Fires after the store so listeners read the new velocity.
    changedEvt();
  }

  public boolean equals ( Object o )
  {
    return ( o instanceof PressureCoeffMeasurer ) && super.equals( o )
      && theUtil.equal( d_charVel, ((PressureCoeffMeasurer)o).d_charVel );
  }
}
