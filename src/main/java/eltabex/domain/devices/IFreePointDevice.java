package eltabex.domain.devices;

import eltabex.domain.geom.FreePointLoc;

/**
 * A device at a free point of the gas phase.
 */
public interface IFreePointDevice extends IDevice
{
  FreePointLoc getLocation();

  void setLocation(FreePointLoc loc);
}
