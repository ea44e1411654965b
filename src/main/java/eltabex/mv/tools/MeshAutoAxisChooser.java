package eltabex.mv.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.picking.RayPointProx;
import thunderheadeng.util.theUtil;

/**
 * Chooses an axis based on the closest mesh boundary edge to the
 *  picking point.
 */
public class MeshAutoAxisChooser 
	implements DrawPlaneGeomTool.IAutoAxisChooser {
	
	private final PyroMod d_domain;
	private final boolean d_selGridsOnly;
	
	public MeshAutoAxisChooser(PyroMod domain, boolean selGridsOnly) {
		d_domain = domain;
		d_selGridsOnly = selGridsOnly;
	}

	@Override
	public Geometry.Axis chooseAxis(DrawPlaneGeomTool tool, Point3d worldPos) {
		
		List<Geometry.Axis> allowableAxes = tool.getAllowableAxes();
		// One allowable axis needs no picking.
		if (allowableAxes.size() == 1) return allowableAxes.get(0);
		
		CursorTool.Ray ray = tool.getPickRay(worldPos);
		
		final Point3d screenPickPoint = tool.getView().worldToScreen(ray.begin);
		
		//bundle find vars in arrays to process in lambda
		final RayPointProx[] minProx = {null};
		final Geometry.Axis[] axisToSet = {null};
		
		final BiConsumer<Point3d, LineSeg> PROCESSOR = (pInter, line) -> {
			
			//Do not pick segments behind ray (below a certain nonzero threshold /to allow drawing when grid appears infront of near cursor plane)
			final double POSITIVE_T_THRESH = 1E-9;
			//NOTE: t is independent of direction vector length...
			double t = Inter3D.nearestTOnLine(ray.begin, ray.dir, pInter);
			// Intersections at or behind the ray start are skipped, with a small positive margin
			// so edges just in front of the near plane can still be picked.
			if (theUtil.lt0(t, POSITIVE_T_THRESH)) return;
			
			final Point3d sP = tool.getView().worldToScreen(pInter);
			//screen distance to pick point
			final double sDist = new Point2d(sP.x, sP.y).distance(new Point2d(screenPickPoint.x, screenPickPoint.y));
			
			// Candidates are ranked by RayPointProx from ray parameter t and screen-pixel distance
			// to the cursor.
			RayPointProx prox = new RayPointProx(t, sDist);
			
			//update record if prox lt min
			if (minProx[0] == null || prox.compareTo(minProx[0]) < 0) {
				//check if we should set axis
				Vector3d tan = line.getTangent(0, ICurve.Orient.POSITIVE, true);
				Geometry.Axis meshLineAxis = Geometry.Axis.values()[Util3D.getClosestAxis(tan)];
				// The nearest edge only wins if its axis is allowed; otherwise the earlier best
				// candidate stays, so null is returned when no allowed edge is hit.
				if (allowableAxes.contains(meshLineAxis)) {
					//then set
					axisToSet[0] = meshLineAxis;
					minProx[0] = prox;
				}
			}
		};
		
		// Either only selected grids or every grid's bounding box is searched.
		Collection<Grid> grids = d_selGridsOnly ? 
			d_domain.getSelectionModel().flatten(Grid.class) :
			d_domain.getGridManager().flatten();
		List<ICurve> borderEdges = new ArrayList<>();
		Vector3d edgeVec = new Vector3d();
		Point3d intersection = new Point3d();
		for (Grid grid : grids) {
			Collection<IPolygon> faces = (List<IPolygon>) (List) GeomUtil.explode(
				 Collections.singleton(new AABoxGeom(grid.getBounds())), 
				 new Class<?>[] {IPolygon.class});
			
			for (IPolygon face : faces) {
				//use boundary curve mesh edges (tesselated)
				borderEdges.clear();
				face.getBoundary(borderEdges);
				for (ICurve edgeCurve : borderEdges) {
					Mesh curveMesh = edgeCurve.getSegments(0.0);
					// An empty tessellation has no segments and would fail the wrap-around index
					// below.
					if (curveMesh.indices.length == 0) continue;
					// Starting from the last vertex closes the loop, so the edge from the last
					// back to the first vertex is tested too.
					Point3d lastPoint = curveMesh.vertices[curveMesh.indices[curveMesh.indices.length - 1]];
					Point3d curPoint;
					for (int i = 0; i < curveMesh.indices.length; i++) {
						curPoint = curveMesh.vertices[curveMesh.indices[i]];
						edgeVec.sub(curPoint, lastPoint);
						if (Inter3D.lineLineSegProximity(null, intersection, 
							ray.begin, ray.dir, lastPoint, curPoint, edgeVec)) {
							PROCESSOR.accept(intersection, new LineSeg(lastPoint, curPoint));
						}
						lastPoint = curPoint;
					}
				}
			}
		}
		// May be null when no qualifying edge lies near the ray.
		return axisToSet[0];
	}
}
