/*
 * Defines a device that measures flow through an axis-aligned rectangle in one of three
 * flow-direction modes: positive axis, negative axis, or both. For display and editing, the
 * rectangle and direction are packed into a FlowMsrGeom. Because that geometry carries the
 * direction, transforms keep it and map it through the same matrix. setGeom unpacks a FlowMsrGeom
 * into both fields, while a plain rectangle changes only the area and keeps the current direction.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.devices.IAARectDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.HashPool;

public class FlowMeasurer extends AMeasuringDevc implements IAARectDevice {
	/**
	 * Flow-direction modes stored in d_flowDir. POS and NEG mean the positive or negative axis
	 * normal to the rectangle's plane, and BOTH means either way.
	 */
	public static final int FLOWDIR_POS = 0;
	public static final int FLOWDIR_NEG = 1;
	public static final int FLOWDIR_BOTH = 2;
	private AARectangle d_rect;
	private int d_flowDir;

	/**
	 * Constructor. 
	 */
	public FlowMeasurer(final String name, final IQuantity msrQuant, final AARectangle rect,
			final int flowDir) {
		super(name, msrQuant);
		d_rect = rect;
		d_flowDir = flowDir;
	}

	@Override
	public boolean equals(final Object obj) {
		if ( ! (obj instanceof FlowMeasurer)) return false;
		FlowMeasurer rhs = (FlowMeasurer)obj;
		return super.equals(obj) 
				&& d_flowDir == rhs.d_flowDir
				&& d_rect.equals(rhs.d_rect);
	}
	private static int toFlowDir(final Vector3d dir) {
		// Returns NEG only when the vector is within 1e-9 of a negative axis; any other vector,
		// off-axis ones included, maps to POS. BOTH is never returned.
		if (dir.epsilonEquals(GeomConstants.VEC3D_XNEG, 1e-9) 
				|| dir.epsilonEquals(GeomConstants.VEC3D_YNEG, 1e-9) 
				|| dir.epsilonEquals(GeomConstants.VEC3D_ZNEG, 1e-9)) 
			return FLOWDIR_NEG;
		return FLOWDIR_POS;
	}
	private static Vector3d toFlowVec(final AARectangle geom, final int flowDir) {
		Vector3d result = null;
		// Plane 0, 1 and 2 select the x, y and z axes. For example, plane 1 with FLOWDIR_NEG gives
		// VEC3D_YNEG. FLOWDIR_BOTH or an unknown plane returns null.
		switch (geom.d_plane) {
		case 0:
			switch (flowDir) {
			case FLOWDIR_POS: result = GeomConstants.VEC3D_XPOS; break;
			case FLOWDIR_NEG: result = GeomConstants.VEC3D_XNEG; break;
			} break;
		case 1:
			switch (flowDir) {
			case FLOWDIR_POS: result = GeomConstants.VEC3D_YPOS; break;
			case FLOWDIR_NEG: result = GeomConstants.VEC3D_YNEG; break;
			} break;
		case 2:
			switch (flowDir) {
			case FLOWDIR_POS: result = GeomConstants.VEC3D_ZPOS; break;
			case FLOWDIR_NEG: result = GeomConstants.VEC3D_ZNEG; break;
			} break;
		}
		return result;
	}

	@Override
	public AARectangle getRect() {
		return d_rect;
	}
	public void setRect(final AARectangle val) {
		d_rect = val;
		changedEvt();
	}
	public int getFlowDir() {
		return d_flowDir;
	}
	public void setFlowDir(final int val) {
		d_flowDir = val;
		changedEvt();
	}

	public static QuantityType[] getQuantityTypes() {
		// Only gas and solid quantities can be measured by this device.
		return new QuantityType[] {QuantityType.GAS, QuantityType.SOLID};
	}

	public static int getOutputType() {
		return 2;
	}

	public static Predicate<Quantity> getQuantityFilter() {
		// A quantity passes when its type is gas or solid and it suits output type 2.
		return new QuantityUtil.TypeFilter(getOutputType(), getQuantityTypes());
	}

	private static final IPrimProps s_primProps =
		new IPrimProps.Face( new Color(1.0f, 1.0f, 0.0f, 0.5f), null, 0);
	@Override
	public DisplayGeom getDisplayGeom(final IDisplayProps props) {
		return new DisplayGeom(getGeom(), s_primProps);
	}
	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getFlowGeom());
	}
	public IGeom getFlowGeom() {
		// Wraps the current rectangle and direction in a new geometry object on each call.
		return new FlowMsrGeom(d_rect, d_flowDir);
	}
	@Override
	public void setGeom(final IGeomNode val) {
		setGeom(val.flatten().getLocalGeom());
	}
	public void setGeom(final IGeom val) {
		if (val instanceof FlowMsrGeom) {
			FlowMsrGeom geom = (FlowMsrGeom)val;
			// Both setters fire changedEvt, so updates are paused around them to apply the
			// rectangle and direction as one edit.
			pauseUpdates();
       setRect(new AARectangle(geom.d_plane, geom.d_planeVal, geom.d_minx, geom.d_miny, 
                              geom.d_maxx, geom.d_maxy, geom.flipped));
			setFlowDir(geom.flowDir);
			resumeUpdates();
		} else if (val instanceof AARectangle) {
			AARectangle geom = (AARectangle)val;
			setRect(geom);
		}
	}

	static final long serialVersionUID = 1L;
	/**
	 * A rectangle that also carries a flow direction, so that moving or rotating it in the editor
	 * can rotate the direction too.
	 */
	private static class FlowMsrGeom extends AARectangle {
		public FlowMsrGeom(final AARectangle src, final int dir) {
			super(src.d_plane, src.d_planeVal, src.d_minx, src.d_miny, 
					src.d_maxx, src.d_maxy, src.flipped);
			flowDir = dir;
		}
		/**
		 * Returns itself unchanged and does not share its points with the pool.
		 */
		public FlowMsrGeom optimize(final HashPool<Point3d> pts) {return this;}
		public IDOF getDOF() {return IDOF.ALIGNED;}
		@Override public IPolygon transform(final TransformInfo xf, final int xfOpts) {
			// An identity transform returns the same object, since nothing changes.
			if (xf.isIdentity()) return this;

			final Matrix4d xfMat = xf.getMatrix();
			AABox boxGeom = new AABox();
			getBoundingBox(boxGeom);
			// Rebuilds the rectangle from the transformed corners of its bounding box.
			final AARectangle resGeom = construct(Util3D.xform(xfMat, boxGeom.getMin()), 
					Util3D.xform(xfMat, boxGeom.getMax()), false);
			int resFlowDir = flowDir;
			if (flowDir != FLOWDIR_BOTH) {
				// BOTH has no direction vector and is kept as is. For POS or NEG, the axis vector
				// is transformed and mapped back to a mode. For example, a 180° turn about z maps
				// XPOS to about XNEG, giving NEG; a 90° turn maps XPOS to YPOS, giving POS.
				Vector3d flowVec = toFlowVec(this, flowDir);
				flowVec.normalize();
				flowVec = Util3D.xform(xfMat, flowVec);
				flowVec.normalize();
				resFlowDir = toFlowDir(flowVec);
			}
			return new FlowMsrGeom(resGeom, resFlowDir);
		}
		public final int flowDir;
	}
}
