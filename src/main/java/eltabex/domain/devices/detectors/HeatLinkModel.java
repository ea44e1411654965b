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
 * The properies of a heat detector link. Basically an RTI and an activation
 * temperature.
 */
public class HeatLinkModel extends NamedPyroObject
                           implements IDeviceModel {
	static final long serialVersionUID = 1;
	
	/** User information. */
	private String d_fyi;
	
	/**
	 * The RTI of the device model.
	 * <p>
	 * <b>dimensions:</b> (length time)^.5 <br>
	 * <b>default:</b> 100 <br>
	 */
	private UnitDouble d_rti;
	
	/** 
	 * The initial activation temperature for the detector for it to trip. This
	 * temp is flashed to the ambient air temperature after <code>ActMult * RTI
	 * </code> seconds.<br>
	 * <b>units:</b> &#176;C <br>
	 * <b>dimension:</b> temperature <br>
	 * <b>default:</b> 74 &#176;C <br>
	 */
	private UnitDouble d_activationTemp;
	
	/** If non-null, the initial temperature of the detector in °C. */
	private UnitDouble d_initTemp;
	
	/** Custom FDS props. */
	private CustomFDSProps d_customProps;
	
	public HeatLinkModel(String name) {
		// The defaults are an RTI of 100 in the unit-system RTI unit, no initial temperature (so
		// ambient) and activation at 74 °C.
		this(name, new UnitDouble(100, SIUS.getInstance().getRtiUnit()),
		     null, new UnitDouble(74, SI.CELSIUS));
	}

	/**
	 * The RTI and activation temps in user sytem units.
	 */
	public HeatLinkModel(String name, UnitDouble rti, UnitDouble actTemp) {
		this(name, rti, null, actTemp);
	}
	
	/**
	 * The RTI, initial link temp, and activation temps in user system units.
	 */
	public HeatLinkModel(String name, UnitDouble rti, UnitDouble initTemp,
	                     UnitDouble actTemp) {
		super(name);
		d_rti             = rti;
		d_activationTemp = actTemp;
		d_initTemp       = initTemp;
		// New models start with the shared empty custom props, never null.
		d_customProps    = CustomFDSProps.EMPTY;
	}
	
	/** Restores the custom props if they are missing after deserialization. */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		
		// Streams that lack custom props get the empty value, which keeps equals and propHash from
		// hitting a null.
		if (d_customProps == null)
			d_customProps = CustomFDSProps.EMPTY;
	}
	
	//___PUBLIC_METHODS:IDeviceModel________________________________________________________________
	
	public CustomFDSProps getCustomFDSProps(String templName) {
		// The template name is ignored; there is a single set of props per model.
		return d_customProps;
	}
	
	/** 
	 * Set the custom props of the device model. <code>templName</code> may be
	 * ignored.
	 */
	public void setCustomFDSProps(String templName, CustomFDSProps cfp) {
		d_customProps = cfp;
		changedEvt();
	}
	
	/**
	 * Get whatever is in the "For your information" field. This should never
	 * be null because we don't have a notion of a transient
	 */
	public String getFYI() {
		// A null FYI field is reported as an empty string.
		return d_fyi == null ? "" : d_fyi;
	}
	
	public void setFYI(String fyi) {
		d_fyi = fyi;
		changedEvt();
	}
	
	public boolean equals(Object o) {
		if (o == this)
			return true;
		
		// NamedPyroObject equality must pass before the property fields are compared.
		return super.equals(o) && propEquals(o);
	}

	/**
	 * This compares property values only, ignoring the name from NamedPyroObject and the FYI text.
	 */
	public boolean propEquals(Object o) {
		if (!(o instanceof HeatLinkModel))
			return false;
		HeatLinkModel m = (HeatLinkModel) o;
		return d_rti.equals(m.d_rti) &&
		       d_activationTemp.equals(m.d_activationTemp) &&
		       theUtil.equal(d_initTemp, m.d_initTemp) &&
		       d_customProps.equals(m.d_customProps);
	}
	
	public int propHash() {
		// This sums the same fields that propEquals compares, so objects that are propEqual give
		// the same propHash.
		return d_rti.hashCode() + d_activationTemp.hashCode() +
		       theUtil.hashCode(d_initTemp) + d_customProps.hashCode();
	}

	//___PUBLIC_METHODS:HeatDetectorModel___________________________________________________________
	
	/**
	 * The RTI of this device model in user system units. This field is never
	 * <code>null</code>.
	 */
	public UnitDouble getRti() {
		return d_rti;
	}
	
	/**
	 * Set the RTI use system units.
	 */
	public void setRti(UnitDouble rti) {
		d_rti = rti;
		changedEvt();
	}
	
	/**
	 * Gets the initial temperature of the devc's link in °C. If <code>null</code> the
	 * links temperature will be set to ambient temperature; ie. <i>initial
	 * network temperature</i> dialog field.
	 */
	public UnitDouble getInitialTemp() {
		return d_initTemp;
	}
	
	/**
	 * Set the initial tmeperature of the the devc's link in °C.
	 */
	public void setInitialTemp(UnitDouble initTemp) {
		d_initTemp = initTemp;
		changedEvt();
	}
	
	/**
	 * The activation temperature for the detector for it to trip. This
	 * temp is flashed to the ambient air temperature after <code>ActMult * RTI
	 * </code> seconds. This field is never <code>null</code>.
	 */
	public UnitDouble getActivationTemp() {
		return d_activationTemp;
	}
	
	/**
	 * Set the activation temperature.
	 */
	public void setActivationTemp(UnitDouble actTemp) {
		d_activationTemp = actTemp;
		changedEvt();
	}
}
