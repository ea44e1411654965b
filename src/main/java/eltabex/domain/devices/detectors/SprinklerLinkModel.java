/*
 * Holds a sprinkler link's response data (RTI, activation temperature, optional initial
 * temperature and C factor), plus an engineer note and one set of custom FDS properties. Each
 * setter replaces its field and then calls changedEvt(). propEquals and propHash cover the same
 * five fields and leave out the note, and equals adds the NamedPyroObject check on top.
 */
package eltabex.domain.devices.detectors;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.jscience.physics.units.SI;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.devices.IDeviceModel;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * Sprinkler link "Model".  RTI and other characteristics
 * belong to the model rather than the device.
 *
 */
public class SprinklerLinkModel extends NamedPyroObject implements IDeviceModel {
	static final long serialVersionUID = 1L;

	/** Engineer comment */
	private String d_fyi;
	
	private UnitDouble d_rti;
	private UnitDouble d_activationTemp;
	
	private UnitDouble d_initTemp;
	private UnitDouble d_cFactor;
	
	private CustomFDSProps d_customProps;
	
	
	public SprinklerLinkModel(String name) {
	    // The defaults are an RTI of 100 in the unit system's RTI unit, no initial temperature and
	    // 74 °C activation, so a null initial temperature is a legal state.
	    this(name, new UnitDouble(100, SIUS.getInstance().getRtiUnit()),
	            null, new UnitDouble(74, SI.CELSIUS),
	            SIUS.newud(0, 60));
	}

	public SprinklerLinkModel(String name, UnitDouble rti, UnitDouble initTemp, UnitDouble tempActv, UnitDouble cFactor) {
		super(name);
		
		d_rti = rti;
		d_activationTemp = tempActv;
		d_initTemp = initTemp;
		d_cFactor = cFactor;
		
		// Custom props start as the shared EMPTY instance rather than null, so propEquals and
		// propHash can call methods on them directly.
		d_customProps = CustomFDSProps.EMPTY;
	}
	
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // If the stream leaves the field null, it is reset to EMPTY to keep that non-null rule.
        if (d_customProps == null) {
            d_customProps = CustomFDSProps.EMPTY;
        }
    }
	
	/**
	 * The command argument is ignored, so one props object serves every command.
	 */
	public CustomFDSProps getCustomFDSProps(String command) {
		return d_customProps;
	}
	public void setCustomFDSProps(String command, CustomFDSProps newProps) {
		d_customProps = newProps;
		changedEvt();
	}
	
	public String getFYI() {
		return (d_fyi == null) ? "" : d_fyi;
	}
	public void setFYI(String fyi) {
		d_fyi = fyi;
		changedEvt();
	}
	
	public boolean equals(Object o) {
		if (o == this) return true;
		return super.equals(o) && propEquals(o);
	}
	
	public boolean propEquals(Object o) {
		if (o == this) return true;
		if (! (o instanceof SprinklerLinkModel)) return false;
		
		SprinklerLinkModel that = (SprinklerLinkModel)o;
		// Only the initial temperature goes through theUtil.equal, because it may be null; the
		// other four fields must be non-null here.
		return  this.d_cFactor.equals(that.d_cFactor)
			&&  this.d_rti.equals(that.d_rti)
			&&  this.d_activationTemp.equals(that.d_activationTemp)
			&&  theUtil.equal(this.d_initTemp, that.d_initTemp)
			&&  this.d_customProps.equals(that.d_customProps);
	}
	
	public int propHash() {
		// This sums the same five fields that propEquals compares, so equal objects hash alike.
		return d_cFactor.hashCode()
			+  d_rti.hashCode()
			+  d_activationTemp.hashCode()
			+  theUtil.hashCode(d_initTemp)
			+  d_customProps.hashCode();
	}
		
	

	public UnitDouble getRti() {
		return d_rti;
	}
	public void setRti(UnitDouble v) {
		d_rti = v;
		changedEvt();
	}
	
	public UnitDouble getInitialTemp() {
		return d_initTemp;
	}
	public void setInitialTemp(UnitDouble temp) {
		d_initTemp = temp;
		changedEvt();
	}
	public UnitDouble getActivationTemp() {
		return d_activationTemp;
	}
	public void setActivationTemp(UnitDouble temp) {
		d_activationTemp = temp;
		changedEvt();
	}
	public UnitDouble getCFactor() {
		return d_cFactor;
	}
	public void setCFactor(UnitDouble cFactor) {
		d_cFactor = cFactor;
		changedEvt();
	}

}
