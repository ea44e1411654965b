/*
 * Mirrors the manipulated geometry across a plane chosen with two clicks. The plane passes through
 * the first click and contains both the clicked line and the working plane normal. Each point
 * added redraws a red helper line and markers, then pushes the resulting transform, or identity,
 * to the transform manager; two committed points end the tool.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.mv.ModelView;
import eltabex.mv.manip.TransformMgr;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.tools.MouseHistory;

public class MirrorTool extends ATransformTool {

	public MirrorTool(
			ModelView modelView,
			TransformMgr xform,
			ModelScene scene,
			DrawProps drawProps
		) {
		super(modelView, xform, scene, drawProps);		
	}

	protected ITransform getXform(Point3d a, Point3d b) {
		//make mirror transform
		Vector3d norm = Util3D.cross(
			getWorkingPlane().getNormal(), 
			Util3D.vector(a, b)
		);
		// Coincident clicks, or a line parallel to the working plane normal, make the cross
		// product zero, so identity is used instead of a mirror.
		if (norm.lengthSquared() == 0) return TransformUtil.IDENTITY;
		norm.normalize();
		return TransformUtil.mirror(new Plane3d(norm, a));
	}
	
	public void pointAdded(MouseHistory history, MouseHistory.Point p) {
		
		List<Point3d> clicks = history.getAllPoints();
		
		//display helpers
		List<IGeom> geoms = new ArrayList<IGeom>();
		PropsBuilder props = new PropsBuilder();
		
		//add direction misc
		if (clicks.size() > 1) {
			final Point3d PT0 = clicks.get(0);
			Vector3d dir = Util3D.vector(clicks.get(0), clicks.get(1));
			
			// Projecting from the first click in both directions yields a helper line spanning the
			// visible view.
			Point3d dirA = projectToFrustum(PT0, dir);
			
			dir.negate();
			
			Point3d dirB = projectToFrustum(PT0, dir);
			
			geoms.add(new LineSeg(dirA, dirB));
			props.add(new IPrimProps.Edge(Color.RED, 3, IPrimProps.DEF_STIPPLE, 0));
			
			geoms.add(new Point(clicks.get(1)));
			props.add(new IPrimProps.Vertex(Color.RED, 10));
		}
		if (clicks.size() > 0) {
			geoms.add(new Point(clicks.get(0)));
			props.add(new IPrimProps.Vertex(Color.RED, 10));
		}
		
		updateToolDisplay(
			GeomNodeUtil.newNode(new GeomGroup(geoms)),
			props.finalizeProps()
		);
		
		//modify transform
		ITransform txf;
		
		if (clicks.size() > 1) {
			TransformInfo xinfo = getXform(clicks.get(0), clicks.get(1)).getInfo();
			// A mirror not accepted by the manager's degrees of freedom falls back to identity.
			if (xinfo.isAccepted(getXformMgr().getDOF())) {
				txf = xinfo.xform;
			}
			else {
				txf = TransformUtil.IDENTITY;
			}
		}
		else {
			txf = TransformUtil.IDENTITY;
		}
		// Sent on every point so the preview follows the cursor, and resets to identity while
		// fewer than two points exist.
		getXformMgr().modify(txf);
		
		//commit if finished
		if (history.committedSize() == 2) finish();
		
		//repaint
		repaintSurface();
	}
}
