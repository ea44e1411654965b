package eltabex.domain.devices;

import eltabex.domain.signals.ISignalSink;

/**
 * A device driven by a signal (a nozzle, a dry pipe, a simulation control).
 */
public interface ISinkDevice extends IDevice, ISignalSink
{
}
