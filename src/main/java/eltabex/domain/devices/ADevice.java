/*
 * A named model device that keeps a visibility flag and custom output properties keyed by name,
 * and fires change events when either is set. Properties read as an empty value when none are
 * stored. Deserialization restores the property map when the stream lacks it.
 */
package eltabex.domain.devices;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

import javax.swing.Icon;

import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.geom.TexOrigin;

import thunderheadeng.util.ListMap;
import thunderheadeng.util.theUtil;

public abstract class ADevice extends NamedPyroObject implements IDevice {

    static final long serialVersionUID = 1L;
    
    private boolean d_visible = true;
    /**
     * Keyed by the name given to getCustomFDSProps and setCustomFDSProps; a missing key reads as
     * CustomFDSProps.EMPTY.
     */
    private final Map<String,CustomFDSProps> d_customProps = new ListMap<>();
    
    public ADevice(String name) {
        super(name);
    }

    private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException {
        o.defaultReadObject();
        
        // streams written without this field leave it null
        if (d_customProps == null) {
            try {
                // The field is final, so a reflective helper assigns it. Any failure is rethrown
                // as an IOException, so reading the object fails.
                theUtil.assignFinalField(this, ADevice.class, "d_customProps", new ListMap<>());
            } catch (Throwable t) {
                throw new IOException(t);
            }
        }
    }
    
    public boolean equals(Object obj) {
        // Besides passing the superclass check, two devices must hold equal property maps.
        return obj == this || super.equals(obj) && obj instanceof ADevice &&
                ((ADevice)obj).d_customProps.equals(d_customProps);
    }

    /* (non-Javadoc)
     * @see eltabex.domain.devices.IDevice#getCustomFDSProps(java.lang.String)
     */
    @Override
    public CustomFDSProps getCustomFDSProps(String fdsName) {
        return d_customProps.getOrDefault(fdsName, CustomFDSProps.EMPTY);
    }

    /* (non-Javadoc)
     * @see eltabex.domain.devices.IDevice#setCustomFDSProps(java.lang.String, eltabex.domain.CustomFDSProps)
     */
    @Override
    public void setCustomFDSProps(String fds, CustomFDSProps props) {
        boolean anyAdded = false;

        // Passing EMPTY removes the key instead of storing it. An event fires only when the map
        // changed: either a removal of an existing key, or a put whose previous value was not this
        // same instance, including a first put where that value was null.
        if (props == CustomFDSProps.EMPTY)
            anyAdded |= d_customProps.remove(fds) != null;
        else
            anyAdded |= d_customProps.put(fds, props) != props;

        if (anyAdded)
            changedEvt();
    }
    
    public Icon[] getIcons() {
        // Two null icons.
        return new Icon[] {null, null};
    }
    
    public TexOrigin getTextureOrigin() {
        return TexOrigin.DEF_WORLD;
    }
    
    public boolean isVisible() {
        return d_visible;
    }
    
    public void setVisible(boolean visible) {
        d_visible = visible;
        
        // Fires the visibility event on every call, even when the value is unchanged.
        changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
    }
}
