/*
 * Defines a measuring device at a single free point, restricted to gas quantities. Geometry edits
 * are flattened to one local geometry: a FreePointGeom replaces the whole location, while a bare
 * Point moves the existing one. Either path fires a change event through setLocation. It also
 * lists the FDS record types the device needs, adding a property record when the quantity is a
 * thermocouple.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.Collection;
import java.util.function.Predicate;

import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

public class GasPointMeasurer extends AMeasuringDevc implements IFreePointDevice {
	private FreePointLoc d_location;

	/**
	 * Constructor. 
	 */
	public GasPointMeasurer(final String name, final IQuantity msrQuant, 
			final FreePointLoc location) {
		super(name, msrQuant);
		d_location = location;
	}

	@Override
	public boolean equals(final Object obj) {
		if ( ! (obj instanceof GasPointMeasurer)) return false;
		GasPointMeasurer rhs = (GasPointMeasurer)obj;
		// Equal only when the base measuring-device state matches and the locations are equal.
		return super.equals(obj) && d_location.equals(rhs.d_location);
	}

	@Override
	public FreePointLoc getLocation() {
		return d_location;
	}
	@Override
	public void setLocation(final FreePointLoc val) {
		d_location = val;
		changedEvt();
	}

	public static QuantityType getQuantityType() {
		return QuantityType.GAS;
	}

	public static int getOutputType() {
		return 1;
	}

	public static Predicate<Quantity> getQuantityFilter() {
		// A quantity passes when its type is gas and it suits output type 1.
		return new QuantityUtil.TypeFilter(getOutputType(), getQuantityType());
	}

	public static void getCustomFDSTypes(final IQuantity msrQuant, 
			final Collection<String> fdsTypes) {
		// A DEVC record is always added. PROP is added only when the quantity is a thermocouple,
		// so other quantities yield just DEVC.
		fdsTypes.add("DEVC");
		if (msrQuant.get() == Quantity.THERMOCOUPLE) {
			fdsTypes.add("PROP");
		}
	}
	@Override
	public void getCustomFDSTypes(final Collection<String> fdsTypes) {
		getCustomFDSTypes(getQuantity(), fdsTypes);
	}
	private static final IPrimProps s_primProps = 
		new IPrimProps.Vertex(new Color(0.7f, 0.7f, 0f), 10.0);
	@Override
	public DisplayGeom getDisplayGeom(final IDisplayProps props) {
		return new DisplayGeom(getGeom(), s_primProps);
	}
	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getPointGeom());
	}
	public IGeom getPointGeom() {
		return new FreePointGeom(d_location);
	}
	@Override
	public void setGeom(final IGeomNode val) {
		setGeom(val.flatten().getLocalGeom());
	}
	public void setGeom(final IGeom val) {
		// A FreePointGeom carries a full location, which replaces d_location outright.
		if (val instanceof FreePointGeom) {
			FreePointGeom geom = (FreePointGeom)val;
			setLocation(geom.loc);
		} else if (val instanceof Point) {
			Point geom = (Point)val;
			// A bare Point has only a position, so it goes through the current location's setLoc
			// and the result is stored. Geometry of any other type is ignored.
			setLocation(d_location.setLoc(geom.loc));
		}
	}

	static final long serialVersionUID = 1L;
}
