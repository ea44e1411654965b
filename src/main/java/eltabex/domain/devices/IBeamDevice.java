package eltabex.domain.devices;

import thunderheadeng.units.UnitLineSeg3D;

/**
 * A device measuring along a line (beam detector, layer height).
 */
public interface IBeamDevice extends IDevice
{
  UnitLineSeg3D getBeam();

  void setBeam(UnitLineSeg3D beam);
}
