/*
 * Concrete sprayer that also receives a logic signal. It adds one OneLogicInPin input to
 * ASprayer's location, spray model and alarm output, and extends clone and equals to cover that
 * pin.
 */
package eltabex.domain.devices.sprayers;

import eltabex.domain.devices.ISinkDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.OneLogicInPin;

public class Nozzle extends ASprayer implements ISinkDevice {
    static final long serialVersionUID = 1L;

    /**
     * Created per instance with this nozzle as owner; clone re-creates it so the copy owns its own
     * pin.
     */
    private IInPin d_inPin = new OneLogicInPin(this);
    

    public Nozzle(String name, SprayModel sprayDescription) {
        this(name, sprayDescription, new FreePointLoc());
    }
    
    public Nozzle(String name, SprayModel sprayDescription, FreePointLoc loc) {
        super(name, sprayDescription, loc);
    }
    
    @Override
    public Nozzle clone() {
        Nozzle clone = (Nozzle)super.clone();

        clone.d_inPin = (IInPin)d_inPin.clone(clone);
        
        return clone;
    }

    
    public IInPin getInputPin() {
        return d_inPin;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Nozzle == false) {
            return false;
        }
        
        Nozzle other = (Nozzle)obj;
        
        // Equality requires ASprayer's checks to pass and the input pins to match.
        return (super.equals(obj) &&
                d_inPin.equals(other.d_inPin));
    }
    
    
    

}
