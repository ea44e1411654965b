/*
 * Models a material-density probe at a depth inside a wall. Unlike the fixed-quantity probes, the
 * caller passes the quantity in as an ObjectQuantity, which is how the material is chosen.
 * getQuantityFilter gives callers a test that lets only the solid-density quantity through. The
 * depth is stored as given, and each set calls changedEvt.
 */
package eltabex.domain.devices.measurers;

import java.util.function.Predicate;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * The density of a material in a wall at a depth below the surface (FDS 'SOLID DENSITY', MATL_ID,
 * DEPTH).
 */
public class SolidDensityMeasurer extends SolidPointMeasurer
{
  static final long serialVersionUID = 1L;

  private UnitDouble d_depth;

  public SolidDensityMeasurer ( String name, ObjectQuantity<?> q, AttachedPointLoc loc )
  {
    this( name, q, SIUS.newud( 0.0, 0 ), loc );
  }

  public SolidDensityMeasurer ( String name, ObjectQuantity<?> q, UnitDouble depth, AttachedPointLoc loc )
  {
    // The passed quantity is not checked against getQuantityFilter here, so callers must choose a
    // fitting one.
    super( name, q, loc );
    d_depth = depth;
  }

  /** The quantities this device measures. */
  public static Predicate<Quantity> getQuantityFilter ()
  {
    // Matches by reference, so only that exact constant passes the filter.
    return q -> q == Quantity.MATL_SOLID_DENSITY;
  }

  public UnitDouble getDepth () { return d_depth; }

  public void setDepth ( UnitDouble depth )
  {
    d_depth = depth;
    // Announces the change after the new depth is in place.
    changedEvt();
  }

  public boolean equals ( Object o )
  {
    return ( o instanceof SolidDensityMeasurer ) && super.equals( o )
      && theUtil.equal( d_depth, ((SolidDensityMeasurer)o).d_depth );
  }
}
