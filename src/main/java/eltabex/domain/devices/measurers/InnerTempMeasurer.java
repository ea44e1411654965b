/*
 * Models a temperature probe inside a wall at an attached surface point. The quantity is fixed
 * when the object is built, and the only state it adds to the surface-point base is a depth.
 * setDepth stores the depth and then calls changedEvt, so listeners see the new value. Equality
 * adds the depth to the base comparison.
 */
package eltabex.domain.devices.measurers;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.Quantity;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * The temperature inside a wall at a depth below the surface (FDS 'INSIDE WALL TEMPERATURE',
 * DEPTH).
 */
public class InnerTempMeasurer extends SolidPointMeasurer
{
  static final long serialVersionUID = 1L;

  private UnitDouble d_depth;

  public InnerTempMeasurer ( String name, AttachedPointLoc loc )
  {
    // A zero depth is used when none is given.
    this( name, SIUS.newud( 0.0, 0 ), loc );
  }

  public InnerTempMeasurer ( String name, UnitDouble depth, AttachedPointLoc loc )
  {
    super( name, Quantity.INSIDE_WALL_TEMPERATURE.create(), loc );
    d_depth = depth;
  }

  public UnitDouble getDepth () { return d_depth; }

  public void setDepth ( UnitDouble depth )
  {
    d_depth = depth;
    // The event fires after the store, so listeners read the new depth.
    changedEvt();
  }

  public boolean equals ( Object o )
  {
    // The depth is compared only after the class test and the base comparison both pass.
    return ( o instanceof InnerTempMeasurer ) && super.equals( o )
      && theUtil.equal( d_depth, ((InnerTempMeasurer)o).d_depth );
  }
}
