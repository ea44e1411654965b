package eltabex.domain.devices;

/**
 * Base of the devices with output signals.
 */
public abstract class ASourceDevice extends ADevice implements ISourceDevice
{
  static final long serialVersionUID = 1L;

  public ASourceDevice(String name)
  {
    super(name);
  }
}
