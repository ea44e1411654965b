/*
 * Geometry-free device that has a MultiLogicInPin input and a LogicOutPin output, plus a delay
 * held as a UnitDouble that defaults to 30 seconds. clone gives the copy its own pair of pins.
 * equals compares the base state, the delay and the input pin. The device has no shape: it ignores
 * setGeom and returns an empty node and an empty display.
 */
package eltabex.domain.devices.sprayers;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.domain.devices.ADevice;
import eltabex.domain.devices.ISinkDevice;
import eltabex.domain.devices.ISourceDevice;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.MultiLogicInPin;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;

public class DryPipe extends ADevice implements ISourceDevice, ISinkDevice {
    static final long serialVersionUID = 1L;
    private MultiLogicInPin d_inPin;
    private LogicOutPin d_outPin;
    
    private UnitDouble d_depressDelay;

    public DryPipe(String prefix) {
        // The default delay is 30.0 seconds, in SI units.
        this(prefix, new UnitDouble(30.0, SI.SECOND));
    }
    
    public DryPipe(String prefix, UnitDouble depressDelay) {
        super(prefix);
        
        d_depressDelay = depressDelay;
        
        d_inPin = new MultiLogicInPin(this, Integer.MAX_VALUE);

        d_outPin = new LogicOutPin(this);
    }
    
    
    /* (non-Javadoc)
     * @see eltabex.domain.devices.ADevice#clone()
     */
    @Override
    public Object clone() {
        DryPipe clone = (DryPipe)super.clone();
        
        // Both pins are re-cloned with the copy as owner, so neither pin is shared with the
        // original.
        clone.d_inPin = (MultiLogicInPin)d_inPin.clone(clone);
        clone.d_outPin = (LogicOutPin)d_outPin.clone(clone);
        
        return clone;
    }


    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // The same instance is equal at once. Otherwise the base state, delay and input pin must
        // all match; the output pin is not compared.
        if (obj == this) {
            return true;
        }
        
        if (obj instanceof DryPipe == false) {
            return false;
        }
        
        DryPipe other = (DryPipe)obj;
        
        return (super.equals(obj) &&
                d_depressDelay.equals(other.d_depressDelay) &&
                d_inPin.equals(other.d_inPin));
    }
    
    
    
    public UnitDouble getDelay() {
        return d_depressDelay;
    }
    
    public void setDelay(UnitDouble delay) {
        // The UnitDouble is stored as given, and changedEvt then signals the change.
        d_depressDelay = delay;
        
        changedEvt();
    }
    

    public MultiLogicInPin getInputPin() {
        return d_inPin;
    }
    
    public LogicOutPin getOutputPin() {
        return d_outPin;
    }

    public List<? extends IOutPin> getOutputPins() {
        // Arrays.asList wraps the single output pin in a fixed-size, one-element list.
        return Arrays.asList(d_outPin);
    }


    public IGeomNode getGeom() {
        return GeomNodeUtil.EMPTY_NODE;
    }
    
    /**
     * There is no geometry to store, which matches the empty node and empty display returned
     * alongside.
     */
    public void setGeom(IGeomNode geom) {}

    public DisplayGeom getDisplayGeom(IDisplayProps iprops) {
        return DisplayGeom.EMPTY;
    }
    

}
