package eltabex.domain.devices;

import eltabex.domain.geom.AttachedPointLoc;

/**
 * A device on a solid surface.
 */
public interface IAttachedPointDevice extends IDevice
{
  AttachedPointLoc getAttachedLocation();

  void setLocation(AttachedPointLoc loc);
}
