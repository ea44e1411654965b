/*
 * A source device placed at a single free point, whose geometry is rebuilt from its stored
 * location on each request. Geometry edits come back through setGeom, which turns a FreePointGeom
 * or a plain Point into a location and fires a change event through setLocation. Subclasses supply
 * the primitive display properties.
 */
package eltabex.domain.devices;

import eltabex.domain.geom.FreePointLoc;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

public abstract class APointSrcDevc extends ASourceDevice implements IFreePointDevice {
    
    static final long serialVersionUID = 1L;

    private FreePointLoc d_location;
    
    public APointSrcDevc(String name, FreePointLoc location) {
        super(name);
        
        d_location = location;
    }

    public boolean equals(Object obj) {
        return obj instanceof APointSrcDevc && super.equals(obj) &&
                d_location.equals(((APointSrcDevc)obj).d_location);
    }
    
    @Override
    public FreePointLoc getLocation() {
        return d_location;
    }

    @Override
    public void setLocation(FreePointLoc loc) {
        d_location = loc;
        
        changedEvt();
    }

    protected abstract IPrimProps getPrimProps();
    
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        // Each call wraps a fresh FreePointGeom, so the geometry follows every setLocation.
        return new DisplayGeom(getGeom(), getPrimProps());
    }

    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getPointGeom());
    }
    
    public IGeom getPointGeom() {
        return new FreePointGeom(d_location);
    }
    
    public void setGeom(IGeomNode newGeom) {
        // Flattens the node and uses its local geometry.
        setGeom(newGeom.flatten().getLocalGeom());
    }

    public void setGeom(IGeom newGeom) {
        // A FreePointGeom supplies its whole location. A Point replaces only the position, through
        // setLoc on the current location. Any other geometry is ignored.
        if (newGeom instanceof FreePointGeom)
            setLocation(((FreePointGeom)newGeom).loc);
        else if (newGeom instanceof Point)
            setLocation(d_location.setLoc(((Point)newGeom).loc));
    }
}
