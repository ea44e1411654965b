package eltabex.domain.devices;

import eltabex.domain.signals.ISignalSource;

/**
 * A device with output signals (a detector or measurer).
 */
public interface ISourceDevice extends IDevice, ISignalSource
{
}
