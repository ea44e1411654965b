package eltabex.domain.devices.simctrl;

/**
 * Writes restart files when its input trips (FDS CTRL FUNCTION_TYPE='RESTART').
 */
public class RestartFileDevc extends ASimCtrlDevice {
    static final long serialVersionUID = 1L;

    public RestartFileDevc(String name) {
        super(name);
    }

    @Override
    public boolean equals(Object obj) {
        // Only another RestartFileDevc can be equal, so it never equals a KillDevice.
        return obj instanceof RestartFileDevc && super.equals(obj);
    }
}
