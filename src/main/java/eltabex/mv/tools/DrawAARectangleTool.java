/*
 * Tool that draws an axis-aligned rectangle between the first and last clicks, sends the preview
 * to listeners in slot 0, and finishes once two points are committed. In a perspective view, the
 * last point is projected onto an axis-aligned plane through the first point. That plane comes
 * from face planes that both clicks snapped to, or else from the offsets between the clicks. In
 * other views, the two points are used as they are.
 */
package eltabex.mv.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.mv.gui.ValueEditorUtil;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.util.Pair;

public class DrawAARectangleTool extends ADrawTool {
	private AARectangle d_rect = null;

	/**
	 * -- CONSTRUCTORS -----------------------------------------------------------------------------------------------
	 */

	public DrawAARectangleTool(IToolController cont, DrawProps props) {
		super(cont, props, DrawProps.GeomSpace.S2D);
	}

	/**
	 * -- IMPLEMENTATION ---------------------------------------------------------------------------------------------
	 */

	@Override
	public Class<? extends IGeom> getGeomType() {
		return AARectangle.class;
	}

	@Override
	protected void initValueEditor(ValueEditor edit) {
		ValueEditorUtil.configureLocation(edit, Intl.intl("First Point (x,y,z)"));
		ValueEditorUtil.configureOffset(edit,
				null,
				Intl.intl("Dimensions (L,W,H)"),
				Intl.intl("Second Point (x,y,z)"));
	}

	@Override
	protected boolean getSnapToWorkingPlane() {
		return false;
	}

	public void pointAdded(MouseHistory history, MouseHistory.Point pt) {
		updateRect();
		// committedSize is used here rather than size, so uncommitted hover points only update the
		// preview.
		if (history.committedSize() == 2)
			finish();
		repaintSurface();
	}

	@Override
	public void finish() {
		fireFinish(d_rect != null);
		super.finish();
	}

	@Override
	public void reset() {
		fireRemove(0);
		d_rect = null;
		super.reset();
	}

	@Override
	protected CursorTool.SnapInfo nextEditorPoint(Point3d epos) {
		return super.nextEditorPoint(epos);
	}

	/**
	 * -- PRIVATE METHODS --------------------------------------------------------------------------------------------
	 */

	private void updateRect() {
		// A null result (fewer than two points) removes the preview, so no stale rectangle is left
		// behind.
		d_rect = construct();
		if (d_rect != null)
			fireUpdate(0, GeomNodeUtil.newNode(d_rect), null);
		else
			fireRemove(0);
	}

	private AARectangle construct() {
		if (getClickHistory().size() < 2)
			return null;

		Deque<MouseHistory.Point> hist = getClickHistory().getHistory();
		MouseHistory.Point p0 = hist.getFirst();
		MouseHistory.Point pn = hist.getLast();

		if (getView().getCamera() instanceof PerspectiveCamera) {
			// align second point to the drawing plane
			Pair<Vector3d,Point3d> plane = getDrawingPlane(p0, pn);
			// The plane from getDrawingPlane may be tilted. Snapping its normal to the closest
			// axis keeps the result axis-aligned.
			Plane3d Ip = alignToAxis(plane.v1, plane.v2);
			return AARectangle.construct(p0.p, Ip.projectOntoPlane(pn.p), false);
		}
		else // second point will stay where it should
			return AARectangle.construct(p0.p, pn.p, false);
	}

	private static Plane3d alignToAxis(Vector3d N, Point3d P) {
		Vector3d N2;
		// Index 0 gives x and 1 gives y; any other value gives z.
		switch(Util3D.getClosestAxis(N)) {
			case 0: N2 = new Vector3d(1,0,0); break;
			case 1: N2 = new Vector3d(0,1,0); break;
			default:N2 = new Vector3d(0,0,1); break;
		}
		return new Plane3d(N2, P);
	}

	private Pair<Vector3d, Point3d> getDrawingPlane(MouseHistory.Point p0, MouseHistory.Point pn) {
		Collection<IsectInfo> hits1 = p0.snap.snaps;
		Collection<IsectInfo> hitsn = pn.snap.snaps;
		List<Plane3d> faces1 = getFacePlanes(hits1);
		List<Plane3d> facesn = getFacePlanes(hitsn);

		Point3d P1 = p0.p;
		Point3d Pn = pn.p;

		// Faces match when their planes are equal within 1e-6 in either orientation, so two clicks
		// on the same face count even if the normals are flipped.
		if (!faces1.isEmpty() && !facesn.isEmpty()) {
			List<Plane3d> matches = new ArrayList<Plane3d>();
			for (Plane3d I1 : faces1)
				for (Plane3d In : facesn)
					if (I1.epsilonEquals(In, 1e-6) || I1.epsilonEquals(In.negate(), 1e-6))
						matches.add(I1);

			// With several matches, the plane kept is the one whose normal has the largest
			// absolute component along any axis. Because the comparison is strict, ties keep the
			// earliest plane. If every dot product is zero, best stays null and the first match is
			// used.
			if (matches.size() > 1) {
				// We have multiple planes which could be fit here.
				// Pick the one most aligned with X, Y, Z.
				double bestDot = 0;
				Plane3d best = null;

				Vector3d[] pos = new Vector3d[] {GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS};
				for (Plane3d I1 : matches)
					for (Vector3d vP : pos) {
						double dot = Math.abs(vP.dot(I1.getNormal()));
						if (dot > bestDot) {
							bestDot = dot;
							best = I1;
						}
					}

				if (best != null)
					return new Pair<>(best.getNormal(), P1);
			}

			if (!matches.isEmpty()) {
				Plane3d pl = matches.get(0);
				return new Pair<>(pl.getNormal(), P1);
			}
		}

		// We don't have planes to lock to. Pick the plane most aligned
		// with the greatest component of the click points.
		double dx = Math.abs(P1.x-Pn.x);
		double dy = Math.abs(P1.y-Pn.y);
		double dz = Math.abs(P1.z-Pn.z);
		// The normal goes along the axis with the smallest offset between the clicks. For example,
		// P1 (0,0,0) and Pn (4,2,0) give dz=0, so the normal is z and the rectangle lies in xy.
		// Ties prefer x, then y.
		Vector3d Np;
		if (dx <= dy && dx <= dz)
			Np = new Vector3d(1,0,0);
		else if (dy <= dx && dy <= dz)
			Np = new Vector3d(0,1,0);
		else
			Np = new Vector3d(0,0,1);
		return new Pair<>(Np, P1);
	}

	private List<Plane3d> getFacePlanes(Collection<IsectInfo> isects) {
		List<Plane3d> planes = new ArrayList<>();
		IsectInfo last = null;
		// Snap hits are scanned in order. Hits without a primitive, or whose primitive is not a
		// polygon, are skipped. Scanning stops once a hit's prox compares greater than the last
		// accepted hit's.
		for (IsectInfo info : isects) {
			if (info.getPrim == null)
				continue;

			IPrimitive prim = (IPrimitive)info.getPrim.get();
			if (!(prim instanceof IPolygon))
				continue;

			// if we've snapped past the face, end here
			if (last != null && info.prox.compareTo(last.prox) > 0)
				break;

			Vector3d N = ((IPolygon)prim).getNormal(true);
			planes.add(new Plane3d(N, info.isectPoint));
			last = info;
		}

		return planes;
	}
}
