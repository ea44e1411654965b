/*
 * Abstract base for simulation-control devices that act as signal sinks. Each one owns a single
 * OneLogicInPin input, reports the custom type "CTRL", and has no geometry or display shape.
 */
package eltabex.domain.devices.simctrl;

import java.util.Collection;

import eltabex.domain.devices.ADevice;
import eltabex.domain.devices.ISinkDevice;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.OneLogicInPin;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;

public abstract class ASimCtrlDevice extends ADevice implements ISinkDevice, ISimCtrlDevice {
    static final long serialVersionUID = 1L;

    /**
     * Created with this device as its owner. clone replaces it so that a copied device gets a pin
     * owned by the copy.
     */
    private IInPin d_inPin = new OneLogicInPin(this);
    

    public ASimCtrlDevice(String name) {
        super(name);
    }
    
    @Override
    public Object clone() {
        ASimCtrlDevice clone = (ASimCtrlDevice)super.clone();
        // The pin is re-cloned with the copy as its owner, so the copy does not keep the
        // original's pin.
        clone.d_inPin = (IInPin)d_inPin.clone(clone);
        return clone;
    }

  
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Equal only to another ASimCtrlDevice whose base state and input pin both compare equal.
        return (obj instanceof ASimCtrlDevice &&
                super.equals(obj) &&
                d_inPin.equals(((ASimCtrlDevice)obj).d_inPin));
    }

    public void getCustomFDSTypes(Collection<String> types) {
        // Adds to the caller's collection rather than returning one, so types from several devices
        // can be gathered together.
        types.add("CTRL");
    }

    public IInPin getInputPin() {
        return d_inPin;
    }

    public DisplayGeom getDisplayGeom(IDisplayProps iprops) {
        return DisplayGeom.EMPTY;
    }

    /**
     * Geometry is ignored, which matches the empty node and empty display returned here.
     */
    public void setGeom(IGeomNode geom) {}

    public IGeomNode getGeom() {
        return GeomNodeUtil.EMPTY_NODE;
    }
    
    

}
