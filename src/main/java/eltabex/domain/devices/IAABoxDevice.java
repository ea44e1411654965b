package eltabex.domain.devices;

import thunderheadeng.units.UnitAABox;

/**
 * A device measuring over an axis-aligned box.
 */
public interface IAABoxDevice extends IDevice
{
  UnitAABox getBox();

  void setBox(UnitAABox box);
}
