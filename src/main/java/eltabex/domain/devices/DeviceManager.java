package eltabex.domain.devices;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's devices (FDS DEVC and the like), in order.
 */
public class DeviceManager extends Composite<IDevice>
{
  static final long serialVersionUID = 1L;

  public DeviceManager()
  {
    this(Intl.intl("Devices"));
  }

  public DeviceManager(String name)
  {
    // The list holds every kind of device, sources and sinks alike.
    super(name, IDevice.class);
  }
}
