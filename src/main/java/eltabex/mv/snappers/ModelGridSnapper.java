/*
 * Picking and snapping for one Grid, answered from three sources: the grid display's surface mesh,
 * its outline mesh, and line positions cached per axis in Geometry.LU. Line snaps are worked out
 * by intersecting the pick ray with the faces of the grid box, with z clipped to the active floor.
 * The hit is then placed between the surrounding lines on that face. The display's three
 * visibility flags gate these sources: index 0 the computed line and cell snaps, 1 the surface
 * mesh, 2 the outline mesh. The cached positions are filled by resetData and go stale until it is
 * called again after the grid changes.
 */
package eltabex.mv.snappers;

import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.geom.Geometry;
import eltabex.mv.displays.GridDisplay;
import eltabex.mv.displays.GridDisplayManager;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.theUtil;

public class ModelGridSnapper implements IGridSnapper {
	
	private final GridDisplayManager d_dispMgr;
	private final Grid d_grid;
	
	/**
	 * Grid-line coordinates per axis; getIsectDivs binary-searches them, so each array must be
	 * ascending.
	 */
	private double[] d_xSnaps, d_ySnaps, d_zSnaps;
	private Floor d_activeFloor;
	
	public ModelGridSnapper(GridDisplayManager dispMgr, Grid grid) {
		d_dispMgr = dispMgr;
		d_grid = grid;
		d_activeFloor = null;
		resetData();
	}
	
	public void setActiveFloor(Floor floor) {
		d_activeFloor = floor;
	}
	
	public void resetData() {
		
		Unit lu = Geometry.LU;
		Point3d min = d_grid.getMinPoint().getValue(lu);
		Point3d max = d_grid.getMaxPoint().getValue(lu);
		
		UnitDouble[] xSnaps = d_grid.getXLinePositions();
		d_xSnaps = new double[xSnaps.length];
		for (int i=0; i<xSnaps.length; i++) {
			d_xSnaps[i] = xSnaps[i].getValue(lu);
		}
		// The first and last entries are replaced by the grid's min and max, so the outer lines
		// coincide with the box faces that getPlaneIsect intersects.
		if (xSnaps.length > 0) {
			d_xSnaps[0] = min.x;
			d_xSnaps[d_xSnaps.length-1] = max.x;
		}
		
		UnitDouble[] ySnaps = d_grid.getYLinePositions();
		d_ySnaps = new double[ySnaps.length];
		for (int i=0; i<ySnaps.length; i++) {
			d_ySnaps[i] = ySnaps[i].getValue(lu);
		}
		if (ySnaps.length > 0) {
			d_ySnaps[0] = min.y;
			d_ySnaps[d_ySnaps.length-1] = max.y;
		}
		
		UnitDouble[] zSnaps = d_grid.getZLinePositions();
		d_zSnaps = new double[zSnaps.length];
		for (int i=0; i<zSnaps.length; i++) {
			d_zSnaps[i] = zSnaps[i].getValue(lu);
		}
		if (zSnaps.length > 0) {
			d_zSnaps[0] = min.z;
			d_zSnaps[d_zSnaps.length-1] = max.z;
		}
		
	}
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return DisplayGeom.EMPTY;
	}
	
	public boolean[] getVisibility() {
		GridDisplay disp = d_dispMgr.getDisplay(d_grid);
		if (disp == null) {
			// With no display the grid counts as hidden, so every pick returns nothing.
			return new boolean[] { false, false, false };
		}
		return disp.getVisibility();
	}
	
	@Override
	public boolean isVisible() {
		boolean[] vis = getVisibility();
		return vis[0] || vis[1] || vis[2];
	}
	
	@Override
	public void setVisible(boolean visible) {
		// no settable visibility here
	}
	
	public Grid getGrid() {
		return d_grid;
	}
	
	@Override
	public AABox getBounds() {
		return d_grid.getBounds();
	}
	
	protected void pickBox(Object obj, IIsectFilter filter, ConvexHull hull, IBoxCollector b) throws CancelledException {
		
		boolean wantsVertex = filter.acceptGeomType(this, GeomType.VERTEX);
		boolean wantsEdge = filter.acceptGeomType(this, GeomType.EDGE);
		boolean wantsFace = (
			filter.acceptGeomType(this, GeomType.FACE) ||
			filter.acceptGeomType(this, GeomType.FACE_EDGE) ||
			filter.acceptGeomType(this, GeomType.FACE_VERTEX)
		);
		
		boolean[] visible = getVisibility();
		
		if (visible[1] && wantsFace) {
			
			GridDisplay disp = d_dispMgr.getDisplay(d_grid);
			if (disp != null) {
				// The surface mesh is always picked as plain faces, even when only FACE_EDGE or
				// FACE_VERTEX was requested.
				IIsectFilter filterFace = new DefaultFilter(GeomType.FACE);
				disp.getSurfaceMesh().pickBox(obj, filterFace, hull, b);
			}
			
		}
		
		if (visible[2] && wantsEdge) {
			
			GridDisplay disp = d_dispMgr.getDisplay(d_grid);
			if (disp != null) {
				disp.getOutlineMesh().pickBox(obj, filter, hull, b);
			}
			
		}
		
		if (visible[0] && !wantsVertex && wantsEdge) {
			
		}
		
	}
	
	@Override
	public void pickBox(thunderheadeng.scene3d.picking.IBoxCollector ex, IIsectFilter filter, ConvexHull hull) {
		if (!filter.acceptPickObject(this)) {
			return;
		}
		try {
			// A CancelledException is swallowed, so a cancelled box pick just ends with whatever
			// was already collected.
			IBoxCollector b = IPickable.convertCollector(ex, DEF_PROPS);
			pickBox(this, filter, hull, b);
		} catch (CancelledException ce) { }
	}
	
	@Override
	public void pickPoints(IIsectCollector ex, IIsectFilter filter, Point3d start, Point3d end, Vector3d line, ITest<AABox> test) {
		
		if (!filter.acceptPickObject(this)) {
			return;
		}
		
		thunderheadeng.geometry.objs.IIsectCollector c = IPickable.convertCollector(ex, DEF_PROPS);
		pickPoints(this, c, filter, start, end, line, test);
	}
	
	protected void pickPoints(
		Object obj,
		thunderheadeng.geometry.objs.IIsectCollector c,
		IIsectFilter filter,
		Point3d start,
		Point3d end,
		Vector3d line,
		ITest<AABox> test
	) {
		
		boolean wantsVertex = filter.acceptGeomType(this, GeomType.VERTEX);
		boolean wantsEdge = filter.acceptGeomType(this, GeomType.EDGE);
		boolean wantsFace = (
			filter.acceptGeomType(this, GeomType.FACE) ||
			filter.acceptGeomType(this, GeomType.FACE_EDGE) ||
			filter.acceptGeomType(this, GeomType.FACE_VERTEX)
		);
		
		boolean[] visible = getVisibility();
		
		if (visible[1] && wantsFace) {
			
			GridDisplay disp = d_dispMgr.getDisplay(d_grid);
			if (disp != null) {
				
				IIsectFilter filterFace = new DefaultFilter(GeomType.FACE);
				
				Vector3d viewVec = d_dispMgr.getMV().getMainView().getCamera().getViewVector(start);
				Mesh mesh = disp.getSurfaceMesh();
				
				// indices is read three at a time as triangles. Only triangles whose normal has a
				// non-negative dot product with the camera view vector at the ray start are
				// picked, so faces turned the other way are skipped.
				for (int i=0; i<mesh.indices.length; ) {
					
					Point3d p1 = mesh.vertices[mesh.indices[i++]];
					Point3d p2 = mesh.vertices[mesh.indices[i++]];
					Point3d p3 = mesh.vertices[mesh.indices[i++]];
					
					Triangle tri = new Triangle(p1, p2, p3);
					if (viewVec.dot(tri.getNormal(true)) >= 0) {
						tri.pickPoints(c, filterFace, this, start, end, line, test);
					}
					
				}
			}
			
		}
		
		if (visible[2] && wantsEdge) {
			
			GridDisplay disp = d_dispMgr.getDisplay(d_grid);
			if (disp != null) {
				disp.getOutlineMesh().pickPoints(c, filter, this, start, end, line, test);
			}
			
		}
		
		if (visible[0] && (wantsVertex || wantsEdge)) {
			
			// Only faces that pass the view-direction cull are considered, and the nearest hit
			// wins; a ray that hits no face gives no line snaps.
			PlaneIsect isect = getPlaneIsect(true, start, line);
			if (isect == null) {
				return;
			}
			
			// Each array holds the bounding line pair, a single line when the hit lies on or
			// beyond an end line, or nothing when the axis has no lines.
			double[] lxdivIsect = getIsectDivs(isect.lxdiv, isect.lx);
			double[] lydivIsect = getIsectDivs(isect.lydiv, isect.ly);
			
			if (wantsVertex) {
				for (double lx : lxdivIsect) {
					for (double ly : lydivIsect) {
						Point3d p = isect.localToWorld(lx, ly);
						c.addNonFace(this, p, GeomType.VERTEX);
					}
				}
			}
			
			if (wantsEdge) {
				
				// A single line on each axis means the hit lies at or beyond a corner, so that
				// corner point is the edge snap.
				if (lxdivIsect.length==1 && lydivIsect.length==1) {
					
					Point3d p = isect.localToWorld(lxdivIsect[0], lydivIsect[0]);
					c.addNonFace(this, p, GeomType.EDGE);
					
				} else {
					
					// One segment is added for each bounding line on the paired axis, so at most
					// four. Example: x pair {0,1}, y pair {2,3} and a hit at (0.3,2.4) give the
					// edge snaps (0.3,2), (0.3,3), (0,2.4) and (1,2.4).
					ArrayList<double[]> segs = new ArrayList<>(4);
					
					if (lxdivIsect.length == 2) {
						for (double ly : lydivIsect) {
							segs.add(new double[] { lxdivIsect[0],ly, lxdivIsect[1],ly });
						}
					}
					
					if (lydivIsect.length == 2) {
						for (double lx : lxdivIsect) {
							segs.add(new double[] { lx,lydivIsect[0], lx,lydivIsect[1] });
						}
					}
					
					for (double[] seg : segs) {
						Point2d p = Inter2D.nearestToLineSeg(new Point2d(isect.lx, isect.ly), new Point2d(seg[0],seg[1]), new Point2d(seg[2],seg[3]));
						c.addNonFace(this, isect.localToWorld(p.x, p.y), GeomType.EDGE);
					}
					
				}
				
			}
			
		}
		
	}
	
	@Override
	public void pickCells(IIsectCollector c, Point3d start, Vector3d line, ITest<AABox> test) {
		
		boolean[] visible = getVisibility();
		
		if (!visible[0]) {
			return;
		}
		
		// Unlike point picking, no faces are culled here, so the ray's nearest face of the box is
		// used whichever way it faces.
		PlaneIsect isect = getPlaneIsect(false, start, line);
		if (isect == null) {
			return;
		}
		
		double[] lxdivIsect = getIsectDivs(isect.lxdiv, isect.lx);
		double[] lydivIsect = getIsectDivs(isect.lydiv, isect.ly);
		
		// need a bounding division pair in both directions
		if (lxdivIsect.length < 2 || lydivIsect.length < 2) {
			return;
		}
		
		Quad q = new Quad(
			isect.localToWorld(lxdivIsect[0], lydivIsect[0]),
			isect.localToWorld(lxdivIsect[1], lydivIsect[0]),
			isect.localToWorld(lxdivIsect[1], lydivIsect[1]),
			isect.localToWorld(lxdivIsect[0], lydivIsect[1])
		);
		
		// Reverses the winding when needed, so the reported cell normal agrees with the face
		// plane's normal, which points into the box.
		if (q.getNormal(true).dot(isect.planeEq.getNormal()) < 0) {
			q = new Quad(q.p4, q.p3, q.p2, q.p1);
		}
		
		// Copied into a final local so that the lambdas below can capture it.
		Quad fq = q;
		
		// The cell is reported at the ray hit point, with the quad and its normal supplied through
		// lambdas.
		Point3d open = isect.localToWorld(isect.lx, isect.ly);
		c.addFace(this, open,
			() -> fq,
			() -> fq.getNormal(true),
			IPrimProps.DEF
		);
		
	}
	
	private static double[] getIsectDivs(double[] divs, double isectVal) {
		
		// Finds the lines around the value. For divs {0,1,2}: 0.5 gives {0,1}, exactly 1 gives
		// {1,2}, 2 or 2.5 gives {2}, -1 gives {0}. An empty array gives an empty result.
		int bsIdx = Arrays.binarySearch(divs, isectVal);
		if (bsIdx < 0) {
			// A miss returns -(insertion point)-1, so this yields the index of the last line below
			// the value, or -1 when the value is below all of them.
			bsIdx = -bsIdx-2;
		}
		
		int endIdx = bsIdx+1;
		
		if (bsIdx >= 0 && endIdx < divs.length) {
			
			return new double[] { divs[bsIdx], divs[endIdx] };
			
		} else {
			
			if (endIdx == 0 && divs.length > 0) {
				return new double[] { divs[0] };
			}
			
			if (bsIdx >= 0 && bsIdx == divs.length-1) {
				return new double[] { divs[bsIdx] };
			}
			
			return new double[0];
			
		}
		
	}
	
	private PlaneIsect getPlaneIsect(boolean facedOnly, Point3d start, Vector3d line) {
		
		AABox bounds = getActiveBounds();
		
		// Each plane's normal points into the box: for example 0,0,1 with d=-minZ is z-minZ=0. The
		// max planes negate both, and index i%3 gives the orientation: 0 xy, 1 xz, 2 yz.
		Plane3d xy0 = new Plane3d(0, 0, 1, -bounds.getMinZ());
		Plane3d xz0 = new Plane3d(0, 1, 0, -bounds.getMinY());
		Plane3d yz0 = new Plane3d(1, 0, 0, -bounds.getMinX());
		
		Plane3d xy1 = new Plane3d(0, 0, -1, bounds.getMaxZ());
		Plane3d xz1 = new Plane3d(0, -1, 0, bounds.getMaxY());
		Plane3d yz1 = new Plane3d(-1, 0, 0, bounds.getMaxX());
		
		Plane3d[] planes = { xy0,xz0,yz0, xy1,xz1,yz1 };
		
		
		PlaneIsect minIsectPlane = null;
		double minT = Double.MAX_VALUE;
		
		boolean cull = facedOnly;
		Vector3d viewVector = cull ? d_dispMgr.getMV().getMainView().getCamera().getViewVector(start) : null;
		
		for (int i=0; i<planes.length; i++) {
			
			Plane3d plane = planes[i];
			
			// When culling, a face is skipped if the view vector has a positive dot product with
			// its inward normal.
			boolean planeFacing = cull && (viewVector.dot(plane.getNormal()) > 0);
			
			if (cull && planeFacing) {
				continue;
			}
			
			double t = Inter3D.linePlaneIntersectionT(start, line, plane, 1E-6);
			// Rejects rays parallel to the plane (NaN) and hits behind the ray start, within a
			// 1E-6 tolerance.
			if (Double.isNaN(t) || theUtil.lt0(t, 1E-6)) {
				continue;
			}
			
			// Keeps the nearest hit. A tie replaces the earlier plane with the later one, because
			// only a strictly larger t is skipped.
			if (t > minT) {
				continue;
			}
			minT = t;
			
			Point3d isect = Util3D.linePoint(start, line, t);
			
			// Maps the hit into the face's two in-plane axes with their line arrays, and keeps the
			// fixed coordinate as lz for localToWorld.
			int plane2d = i % 3;
			switch (plane2d) {
			case 0:
				minIsectPlane = new PlaneIsect(plane, plane2d, d_xSnaps, d_ySnaps, isect.x, isect.y, isect.z);
				break;
				
			case 1:
				minIsectPlane = new PlaneIsect(plane, plane2d, d_xSnaps, d_zSnaps, isect.x, isect.z, isect.y);
				break;
				
			case 2:
				minIsectPlane = new PlaneIsect(plane, plane2d, d_ySnaps, d_zSnaps, isect.y, isect.z, isect.x);
				break;
				
			}
			
		}
		
		return minIsectPlane;
		
	}
	
	private AABox getActiveBounds() {
		
		Unit u = Geometry.LU;
		
		Point3d min = d_grid.getMinPoint().getPoint3dValue(u);
		Point3d max = d_grid.getMaxPoint().getPoint3dValue(u);
		
		// Only narrows z to the floor's slab bottom and ceiling. Example: grid z 0..10 and a floor
		// at 3..6 gives 3..6.
		if (d_activeFloor != null) {
			
			double slabZ = d_activeFloor.getSlabBottom().getValue(u);
			double ceilZ = d_activeFloor.getCeilingLoc().getValue(u);
			
			if (theUtil.gt(slabZ, min.z, 1E-9)) {
				min.z = slabZ;
			}
			
			if (theUtil.lt(ceilZ, max.z, 1E-9)) {
				max.z = ceilZ;
			}
			
			// If the floor lies wholly above the grid, min would pass max. For example, slab 12
			// gives min 12 against max 10, so the box collapses flat at z=10.
			if (max.z < min.z) {
				min.z = max.z;
			}
			
		}
		
		return new AABox(min, max);
		
	}
	
	/**
	 * A ray hit on one box face, in that face's 2D coordinates: lx and ly are in-plane, matched by
	 * lxdiv and lydiv, and lz is the fixed coordinate. planeEq is kept so the cell quad can be
	 * oriented.
	 */
	private static class PlaneIsect {
		
		public final Plane3d planeEq;
		
		public final int plane;
		public final double[] lxdiv;
		public final double[] lydiv;
		public final double lx;
		public final double ly;
		public final double lz;
		
		public PlaneIsect(Plane3d planeEq, int plane, double[] lxdiv, double[] lydiv, double lx, double ly, double lz) {
			this.planeEq = planeEq;
			this.plane = plane;
			this.lxdiv = lxdiv;
			this.lydiv = lydiv;
			this.lx = lx;
			this.ly = ly;
			this.lz = lz;
		}
		
		public Point3d localToWorld(double lu, double lv) {
			switch (plane) {
				case 0: return new Point3d(lu, lv, lz); // xy plane
				case 1: return new Point3d(lu, lz, lv); // xz plane
				case 2: return new Point3d(lz, lu, lv); // yz plane
			}
			// getPlaneIsect only creates planes 0 to 2, so this is reached only for other values.
			return null;
		}
		
	}
	
}
