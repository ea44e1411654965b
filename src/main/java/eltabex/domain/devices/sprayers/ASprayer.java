/*
 * Abstract base for spray devices placed at a free point in space: it holds a spray model, a
 * FreePointLoc and a logic alarm output pin. Location updates from transform, imprintGeom and both
 * setGeom overloads all pass through setLocation, so changedEvt fires for each one.
 * takeDepSnapshot records the spray model as a strong dependency. When that exact model is
 * replaced, taskReplaceDep returns a task that installs the new one through setSprayModel. For
 * display, the location is wrapped as a FreePointGeom in a node and drawn as a blue vertex of size
 * 10.
 */
package eltabex.domain.devices.sprayers;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.ADevice;
import eltabex.domain.devices.FreeLocSaveTask;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

public abstract class ASprayer extends ADevice implements ISprayer, IDirectDependent, IFreePointDevice {
    
    static final long serialVersionUID = 1L;
    
    private SprayModel d_sprayDescription;
    private FreePointLoc d_location;
    
    /**
     * The alarm output pin; readObject re-creates it when deserialized data lacks it.
     */
    private LogicOutPin d_sprayAlarmPin;
    
    /**
     * Shared by every sprayer's display geometry: a blue vertex with size 10.0.
     */
    private static final IPrimProps s_primProps = new IPrimProps.Vertex(Color.BLUE, 10.0);
    
    public ASprayer(String name, SprayModel sprayDescription) {
        // With no location given, a sprayer starts at a new FreePointLoc.
        this(name, sprayDescription, new FreePointLoc());
    }
    
    public ASprayer(String name, SprayModel sprayDescription, FreePointLoc loc) {
        super(name);
        
        d_sprayDescription = sprayDescription;
        d_location = loc;

        // The pin is owned by this sprayer and labelled with the localized "NOZZLE" text.
        d_sprayAlarmPin = new LogicOutPin(this, Intl.intl("NOZZLE"));
    }
    
    /*
     * Older serialized sprayers have no alarm pin; create one when missing.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Must run before the null check so the field reflects what was in the stream.
        in.defaultReadObject();
            
        if (d_sprayAlarmPin == null) {
            d_sprayAlarmPin = new LogicOutPin(this, Intl.intl("NOZZLE"));
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ASprayer == false) {return false;}
        ASprayer sprayer = (ASprayer)obj;
        // The alarm pin is left out of equality; only the base state, spray model and location are
        // compared. Two null spray models are equal.
        return (super.equals(obj) &&
                (d_sprayDescription == null ? sprayer.d_sprayDescription == null
                        : d_sprayDescription.equals(sprayer.d_sprayDescription)) &&
                d_location.equals(sprayer.d_location)); 
    }
    
    /* (non-Javadoc)
     * @see eltabex.domain.devices.ADevice#clone()
     */
    @Override
    public ASprayer clone() {
        ASprayer clone = (ASprayer)super.clone();
        
        // Only the alarm pin is re-cloned here, with the copy as owner; the spray model and
        // location are not re-created in this method.
        clone.d_sprayAlarmPin = (LogicOutPin)d_sprayAlarmPin.clone(clone);
        
        return clone;
    }

    public List<? extends IOutPin> getOutputPins() {
        // A one-element immutable list, since the alarm pin is the sole output.
        return Collections.singletonList(d_sprayAlarmPin);
    }
    
    public LogicOutPin getNozzleAlarmPin() {
        return d_sprayAlarmPin;
    }
    
    /* (non-Javadoc)
     * @see eltabex.domain.devices.IFreePointDevice#getLocation()
     */
    public FreePointLoc getLocation() {
        return d_location;
    }
    /* (non-Javadoc)
     * @see eltabex.domain.devices.IFreePointDevice#setLocation(eltabex.domain.geom.FreePointLoc)
     */
    public void setLocation(FreePointLoc loc) {
        d_location = loc;
     
        // Every location change in this class ends here, so listeners are notified once per
        // update.
        changedEvt();
    }
    
    public IDOF getDOF() {
        return IDOF.FREE;
    }
    
    protected void transform(Matrix4d m4) {       
        // FreePointLoc.transform yields the new location, which is stored through setLocation so
        // the change event fires.
        setLocation(d_location.transform(m4));
    }
    
    protected void imprintGeom(Object geom) {
        // The argument must be an ASprayer, otherwise the cast throws ClassCastException; only its
        // location is copied, not its spray model.
        ASprayer other = (ASprayer)geom;
        setLocation(other.d_location);
    }
    
    @SuppressWarnings("deprecation")
    protected Task taskSaveGeometry() {
        return new FreeLocSaveTask(this);
    }

   

    
    public SprayModel getSprayModel() {
        return d_sprayDescription;
    }
    
    public void setSprayModel(SprayModel sprayModel) {
        d_sprayDescription = sprayModel;

        changedEvt();
    }
    

    
    public void takeDepSnapshot(DepList ds) {        
        // When no spray model is set, no dependency is recorded.
        if (d_sprayDescription != null) {
            ds.add(DLink.STRONG, d_sprayDescription);
        }
    }
    

    public
    <T extends IPyroObject> void removeInvalidReplacements(T orig, Set<T> replaceCands) {
        // Only replacements for a SprayModel are filtered, using Util.keepIfNullOr with
        // SprayModel.class; for other originals the candidate set is left untouched.
        if (orig instanceof SprayModel) {
            Util.keepIfNullOr(replaceCands, SprayModel.class);
        }
    }

    
    @SuppressWarnings("deprecation")
    public Task taskReplaceDep(IPyroObject removeObject, IPyroObject addObject) {
        // Identity comparison: only the exact model instance held here yields a task, and any
        // other object gets null.
        if (removeObject == d_sprayDescription) {
            assert addObject != null;
            
            // The anonymous task applies the new model through setSprayModel, so the change event
            // fires when the task sets it.
            return new AReplaceRefTask<SprayModel>(removeObject, addObject) {
                public void set(SprayModel model) {
                    ASprayer.this.setSprayModel(model);
                }  
            };
        } else {
            return null;
        }
    }
    
    @SuppressWarnings("deprecation")
    public Task taskUpdateDep(IPyroObject obj, Collection<Object> depGeoms) {
        // Sprayers need no work on a dependency update, so the shared no-op task is returned.
        return EmptyTask.INSTANCE;
    }



    public DisplayGeom getDisplayGeom(IDisplayProps iprops) {
        return new DisplayGeom(getGeom(), s_primProps);
    }
    
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getSprayerGeom());
    }
    
    public IGeom getSprayerGeom() {
        return new FreePointGeom(d_location);
    }

    public void setGeom(IGeomNode node) {
       // Flattens the node and passes its local geometry to the setGeom(IGeom) overload.
       setGeom(node.flatten().getLocalGeom());
    }

    public void setGeom(IGeom geom) {
        // A FreePointGeom replaces the whole location, while a plain Point's coordinates are
        // passed to d_location.setLoc and the result is stored. Any other geometry is ignored.
        if (geom instanceof FreePointGeom) {
            setLocation(((FreePointGeom)geom).loc);
        } else if (geom instanceof Point) {
            setLocation(d_location.setLoc(((Point)geom).loc));
        }
    }
	

}
