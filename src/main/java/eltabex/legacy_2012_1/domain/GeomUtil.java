package eltabex.legacy_2012_1.domain;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomGroup;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.LineSeg;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;

/** Geometry helpers of the 2012.1 model. */
public final class GeomUtil
{
	private GeomUtil()
	{
	}

	/**
	 * @return the geometry drawn as outlines: each face becomes its edges, drawn in the face's
	 *         colour; edges and points stay as they are
	 */
	public static DisplayGeom convertToOutline(DisplayGeom obj)
	{
		List<IGeom> prims = new ArrayList<IGeom>();
		List<IPrimProps> props = new ArrayList<IPrimProps>();
		// next starts at 0 and counts leaves across the recursion, so each leaf takes the property
		// at its position in exploded order.
		addOutline(obj.geom, obj.props, new int[1], prims, props);
		return new DisplayGeom(new GeomGroup(prims), obj.texuv, props.toArray(new IPrimProps[props.size()]));
	}

	/** Adds the outline of geom, whose primitives take their properties from src from next[0] on. */
	private static void addOutline(IGeom geom, IPropsSrc src, int[] next, List<IGeom> prims, List<IPrimProps> props)
	{
		// Groups are opened so that each leaf primitive, not the group, takes a property index.
		if (geom.canExplode()) {
			for (IGeom g : geom.explode(new ArrayList<IGeom>()))
				addOutline(g, src, next, prims, props);
			return;
		}
		// The index advances for every leaf, rectangles included, so later primitives stay aligned
		// with their properties.
		IPrimProps p = src.get(next[0]++);
		if (!(geom instanceof AARectangle)) {
			prims.add(geom);
			props.add(p);
			return;
		}
		AARectangle r = (AARectangle) geom;
		// The rectangle is rebuilt as the current AARectangle type to read its corner points.
		thunderheadeng.geometry.objs.AARectangle face = new thunderheadeng.geometry.objs.AARectangle(r.d_plane,
			r.d_planeVal, r.d_minx, r.d_miny, r.d_maxx, r.d_maxy, false);
		IPrimProps edge = new IPrimProps.Edge(p.getColor(), p.getEdgeWidth(), p.getEdgeStipple(), 0);
		// Each corner joins the next, and the last wraps to the first. With n = 4 that gives 4
		// segments, the last from point 3 to point 0, all sharing one edge property.
		for (int i = 0, n = face.getNumPoints(0); i < n; i++) {
			Point3d a = face.getPoint(0, i), b = face.getPoint(0, (i + 1) % n);
			prims.add(new LineSeg(a, b));
			props.add(edge);
		}
	}
}
