package eltabex.domain.devices;

import thunderheadeng.geometry.objs.AARectangle;

/**
 * A device measuring over an axis-aligned rectangle (flow through a plane).
 */
public interface IAARectDevice extends IDevice
{
  AARectangle getRect();

  void setRect(AARectangle rect);
}
