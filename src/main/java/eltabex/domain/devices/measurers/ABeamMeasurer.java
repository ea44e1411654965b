/*
 * Serves as the abstract base for measuring devices that sample along a line segment (a beam),
 * stored as a unit-aware UnitLineSeg3D. The display path builds a dashed yellow edge from that
 * segment in Geometry.LU units. Geometry edits are flattened to one local geometry, and only a
 * line segment replaces the beam, which fires a change event through setBeam.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;

import eltabex.domain.devices.IBeamDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitLineSeg3D;

public abstract class ABeamMeasurer extends AMeasuringDevc implements IBeamDevice {
	private UnitLineSeg3D d_beam;

	/**
	 * Constructor. 
	 */
	public ABeamMeasurer(final String name, final IQuantity msrQuant, final UnitLineSeg3D beam) {
		super(name, msrQuant);
		d_beam = beam;
	}

	@Override
	public boolean equals(final Object obj) {
		if ( ! (obj instanceof ABeamMeasurer)) return false;
		ABeamMeasurer rhs = (ABeamMeasurer)obj;
		// Equal only when the base measuring-device state matches and the beam segments are equal.
		return super.equals(obj) && d_beam.equals(rhs.d_beam);
	}

	public void setBeam(final UnitLineSeg3D val) {
		d_beam = val;
		changedEvt();
	}

	@Override
	public UnitLineSeg3D getBeam() {
		return d_beam;
	}

	private static final IPrimProps s_primProps = new IPrimProps.Edge(new Color(0.7f, 0.7f, 0f),
			1.0, IPrimProps.DEF_STIPPLE, 0);
	@Override
	public DisplayGeom getDisplayGeom(final IDisplayProps props) {
		return new DisplayGeom(getGeom(), s_primProps);
	}
	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getBeamGeom());
	}
	public IGeom getBeamGeom() {
		// Creates a new LineSeg from the beam end points on each call, converted to Geometry.LU
		// units.
		return new LineSeg(d_beam.getP1(Geometry.LU), d_beam.getP2(Geometry.LU));
	}
	@Override
	public void setGeom(final IGeomNode val) {
		setGeom(val.flatten().getLocalGeom());
	}
	public void setGeom(final IGeom val) {
		// Geometry other than a LineSeg is ignored: the beam stays as it was and no change event
		// fires.
		if (val instanceof LineSeg) {
			LineSeg geom = (LineSeg)val;
			setBeam(new UnitLineSeg3D(geom.p1, geom.p2, Geometry.LU));
		}
	}

	static final long serialVersionUID = 1L;
}
