package eltabex.domain.devices;

import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;

/**
 * A device whose output can be frozen by a signal (FDS DEVC with a freezing CTRL/DEVC); the freeze
 * pin is its input.
 */
public interface IFreezable extends ISignalSink
{
  IInPin getFreezePin();

  @Override
  default IInPin getInputPin()
  {
    // The freeze pin is the only input, so wiring a signal into this sink connects it there.
    return getFreezePin();
  }
}
