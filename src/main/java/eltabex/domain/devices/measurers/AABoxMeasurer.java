/*
 * Defines a measuring device whose region is an axis-aligned box, stored as a unit-aware
 * UnitAABox. The display and edit paths convert that box to and from geometry in Geometry.LU
 * units. Edits arrive as geometry nodes, are flattened to one local geometry, and update the
 * stored box only when that geometry is a box. The static output type and quantity filter decide
 * which quantities the device may measure.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.function.Predicate;

import eltabex.domain.devices.IAABoxDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitAABox;

public class AABoxMeasurer extends AMeasuringDevc implements IAABoxDevice {
	private UnitAABox d_box;

	/**
	 * Constructor. 
	 */
	public AABoxMeasurer(final String name, final IQuantity msrQuant, final UnitAABox box) {
		super(name, msrQuant);
		d_box = box;
	}

	@Override
	public boolean equals(final Object obj) {
		if ( ! (obj instanceof AABoxMeasurer)) return false;
		AABoxMeasurer rhs = (AABoxMeasurer)obj;
		// Equal only when the base measuring-device state matches and the boxes are equal.
		return super.equals(obj) && d_box.equals(rhs.d_box);
	}

	@Override
	public UnitAABox getBox() {
		return d_box;
	}
	public void setBox(final UnitAABox val) {
		d_box = val;
		changedEvt();
	}

	public static int getOutputType() {
		return 4;
	}

	public static Predicate<Quantity> getQuantityFilter() {
		return new Predicate<Quantity>() {
			@Override
			public boolean test(final Quantity typ) {
				// A quantity passes only if QuantityUtil.canOutputAll accepts it for this device's
				// output type.
				return QuantityUtil.canOutputAll(typ, getOutputType());
			}
		};
	}
	private static final IPrimProps s_primProps =
		new IPrimProps.Face( new Color(1.0f, 1.0f, 0.0f, 0.5f), null, 2);
	@Override
	public DisplayGeom getDisplayGeom(final IDisplayProps props) {
		return new DisplayGeom(getGeom(), s_primProps);
	}
	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getBoxGeom());
	}
	public AABoxGeom getBoxGeom() {
		// Builds a fresh BlockGeom from the box corners in Geometry.LU units on each call, so
		// later edits to the result do not change d_box.
		return new BlockGeom(d_box.getMin(Geometry.LU), d_box.getMax(Geometry.LU), (short) 0);
	}
	@Override
	public void setGeom(final IGeomNode val) {
		setGeom(val.flatten().getLocalGeom());
	}
	public void setGeom(final IGeom val) {
		// Any geometry that is not an AABoxGeom is ignored: the box stays as it was and no change
		// event fires.
		if (val instanceof AABoxGeom) {
			AABoxGeom geom = (AABoxGeom)val;
			setBox(new UnitAABox(geom.min, geom.max, Geometry.LU));
		}
	}

	static final long serialVersionUID = 1L;
}
