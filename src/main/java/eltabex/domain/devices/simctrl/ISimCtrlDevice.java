package eltabex.domain.devices.simctrl;

import eltabex.domain.devices.ISinkDevice;

/**
 * A device that acts on the simulation itself when its input trips (FDS CTRL KILL, RESTART).
 */
public interface ISimCtrlDevice extends ISinkDevice {
}
