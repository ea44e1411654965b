package eltabex.domain.devices.detectors;

import java.awt.Color;
import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;

/**
 * A point detector subclass which is simulated to be behave as a cable has
 * on it.
 */
@Deprecated
public class CableFailDetector extends APointDetector {
	static final long serialVersionUID = 1;
	
	/**
	 * The equality checks and setCableInfo dereference this field, so it must not be null.
	 */
	private CableInfo d_cableInfo;
	
	private static final IPrimProps s_primProps =
		new IPrimProps.Vertex(Color.BLUE, 10);
    
	public CableFailDetector(String name, FreePointLoc loc, CableInfo cableInfo) {
		super(name, loc);
		d_cableInfo = cableInfo;
	}

	protected IQuantity getQuantity() {
		return Quantity.TEMPERATURE.create();
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof CableFailDetector))
			return false;
		
		CableFailDetector cc = (CableFailDetector) o;
		// This throws when d_cableInfo is null.
		return super.equals(o) && d_cableInfo.equals(cc.d_cableInfo);
	}

    //___PUBLIC_METHODS:Fields______________________________________________________________________
    
	/** The properties of the cable this detector is simulated to be sitting on. */
	public CableInfo getCableInfo() {
		return d_cableInfo;
	}
	
	/** The properties of the cable this detector is simulated to be sitting on. */
	public void setCableInfo(CableInfo cableInfo) {
		// This throws on a null argument. Setting an equal value leaves the field alone and fires
		// no change event.
		if (cableInfo.equals(d_cableInfo))
			return;
		
		d_cableInfo = cableInfo;
		changedEvt();
	}
	
	//___PROTECTED_METHODS:APointSrcDevc____________________________________________________________
	
	protected IPrimProps getPrimProps() {
		return s_primProps;
	}

	//_______________________________________________________________________________________________
	
	//<class:CableInfo>_____________________________________________________________________________
	
	/** The properties of a cable simulated by a <code>CableFailDetector</code>. */
	public static class CableInfo implements Serializable {
		static final long serialVersionUID = 1;
	
		/**
		 * The mass of the cable per unit length (units kg/m).
		 * <p>
		 * <b>units:</b> kg/m  <br>
		 * <b>dimension:</b> mass / length <br>
		 * <b>default:</b> 0.5 kg/m <br>
		 */
	    public final UnitDouble massPerLength;
	    
	    /**
	     * The temperature at which the cable is considered failed.
	     * <p>
	     * <b>units:</b> &deg;C <br>
	     * <b>dimension:</b> temperature <br>
	     * <b>default:</b> 400 &deg;C <br>
	     */
	    public final UnitDouble failureTemp;
	    
	    /**
	     * The the diameter of the cable.
	     * <p>
	     * <b>units:</b> m <br>
	     * <b>dimension:</b> length <br>
	     * <b>default:</b> 0.02 m <br>
	     */
	    public final UnitDouble diameter;
	    
	    /**
	     * The the thickness of the jacket protecting the cable.
	     * <p>
	     * <b>units:</b> m <br>
	     * <b>dimension:</b> length <br>
	     * <b>default:</b> 0.002 m <br>
	     */
	    public final UnitDouble jacketThickness;
	    
	    /** The default properties a cable that burns at 400 &deg;C. */
	    public CableInfo() {
	    	// The defaults are 0.5 kg/m, 400 °C, a 0.02 m diameter and a 2e-3 m (2 mm) jacket.
	    	this(new UnitDouble(0.5,  SI.KILOGRAM.divide(SI.METER)),
	    	     new UnitDouble(400,  SI.CELSIUS),
	    	     new UnitDouble(0.02, SI.METER),
	    	     new UnitDouble(2e-3, SI.METER));
	    }
	    
	    /** Construct a CableInfo object. */
	    public CableInfo(UnitDouble massPerLength, UnitDouble failureTemp,
	    		         UnitDouble diameter,      UnitDouble jacketThickness) {
	    	this.massPerLength    = massPerLength;
	    	this.failureTemp      = failureTemp;
	    	this.diameter         = diameter;
	    	this.jacketThickness  = jacketThickness;
	    }
	    
	    /**
	     * There is no matching hashCode override, so equal instances may hash differently.
	     */
	    public boolean equals(Object o) {
	    	if (o == this)
				return true;
			if (!(o instanceof CableInfo))
				return false;
			
			CableInfo over = (CableInfo) o;
			return massPerLength  .equals(over.massPerLength) &&
			       failureTemp    .equals(over.failureTemp) &&
			       diameter       .equals(over.diameter) &&
			       jacketThickness.equals(over.jacketThickness);
	    }
	}
	//_______________________________________________________________________________________________
}
