/*
 * Holds a camera record as a view property and exposes it as editable geometry: a single point at
 * the camera location, drawn as a green vertex. Setting geometry either adopts the record of a
 * camera geometry or, for a plain point, translates the whole camera so its location lands on that
 * point. The nested CameraGeom carries the full record through geometry operations. As a result,
 * transforms move location and target together and rebuild the up vector. The view mode is derived
 * from the frustum type.
 */
package eltabex.domain.view;

import java.awt.Color;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;

public class CameraState extends AViewGeomProp<CameraRecord> {
	static final long serialVersionUID = 1;

	public CameraState(CameraRecord rec) {
		super(rec);
	}
	
	@Override
	public CameraState clone() {
		CameraState clone = (CameraState) super.clone();
		return clone;
	}
	
	@Override
	public void setGeom(IGeomNode geom) {
		// The node is flattened to its local geometry before dispatching to the IGeom overload.
		setGeom(geom.flatten().getLocalGeom());
	}
	
	public void setGeom(IGeom geom) {
		// Geometry that is neither a camera nor a point is ignored.
		if (geom instanceof CameraGeom) {
			CameraGeom cg = (CameraGeom)geom;
			set(cg.record);
		} else if (geom instanceof Point) {
			Point p = (Point)geom;
			// move the camera point to the point
			final CameraRecord curRec = get();
			// Example: loc (1,2,3) and point (4,2,3) give dv (3,0,0), so location and target both
			// shift 3 along x and the view direction is kept.
			Vector3d dv = Util3D.vector(curRec.loc, p.loc);
			ITransform trans = TransformUtil.translate(dv.x, dv.y, dv.z);
			CameraGeom cg = getCameraGeom();
			// The translated camera goes back through setGeom, which stores its record via set().
			cg = cg.transform(trans.getInfo(), 1);
			setGeom(cg);
		}
	}
	
	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getCameraGeom());
	}
	
	public CameraGeom getCameraGeom() {
		return new CameraGeom(get());
	}
	
	public ViewMode getViewMode() {
		CameraRecord val = get();
		// An orthographic frustum means 2D; any other frustum means 3D.
		return val.frustum instanceof OrthoCamera.FrustumRecord ?
			ViewMode.MV_2D : ViewMode.MV_3D;
	}
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return new DisplayGeom(getGeom(), new IPrimProps.Vertex(Color.GREEN, 10));
	}
	
	@Override
	public boolean isEquiv(Object o) {
		return this==o;
	}

	/**
	 * A point at the camera location that keeps the whole record, so optimize and transform can
	 * rebuild it.
	 */
	private static class CameraGeom extends Point {
		public final CameraRecord record;
		public CameraGeom(CameraRecord record) {
			super(record.loc);
			this.record = record;
		}
		
		@Override
		public CameraGeom optimize(IPointOptimizer opt) {
			Point3d optLoc = opt.getExisting(record.loc);
			Point3d optRef = opt.getExisting(record.ref);
			// When the optimizer returns the same point instances, the existing object is reused.
			if (optLoc==record.loc && optRef==record.ref) return this;
			CameraRecord opted = new CameraRecord(optLoc, optRef, record.up,
				record.zoom, record.zoomLoc, record.near, record.far,
				record.frustum);
			return new CameraGeom(opted);
		}
		
		@Override
		public CameraGeom transform(TransformInfo trans, int opts) {
			if (trans.isIdentity())
				return this;
			Matrix4d mat = trans.getMatrix();
			Point3d ptA = Util3D.xform(mat, record.loc);
			Point3d ptB = Util3D.xform(mat, record.ref);
			Vector3d upTrans = Util3D.xform(mat, record.up);
			// orthonormalize the vectors
			Vector3d forw = Util3D.vector(ptA, ptB);
			Vector3d rvec = Util3D.cross(forw, upTrans);
			upTrans.cross(rvec, forw);
			double len = Util3D.safeNormalize(upTrans, 1e-6);
			// A zero length, as when the transformed up is parallel to the view direction,
			// discards the transform and keeps the camera unchanged.
			if (len == 0)
				return this;
			// Zoom, clipping distances and frustum are copied unchanged; only location, target and
			// up are transformed.
			CameraRecord newRec = new CameraRecord(ptA, ptB, upTrans, record.zoom, 
				record.zoomLoc, record.near, record.far, record.frustum); 
			return new CameraGeom(newRec);
		}
	}
}
