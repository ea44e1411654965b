package eltabex.domain.devices.simctrl;

/**
 * Stops the simulation when its input trips (FDS CTRL FUNCTION_TYPE='KILL').
 */
public class KillDevice extends ASimCtrlDevice {
    static final long serialVersionUID = 1L;

    public KillDevice(String name) {
        super(name);
    }

    @Override
    public boolean equals(Object obj) {
        // Only another KillDevice can be equal, so it never equals a RestartFileDevc.
        return obj instanceof KillDevice && super.equals(obj);
    }
}
