/*
 * Records one pick hit on 2012.1 geometry: the kind of hit searched for, the picked object, the
 * hit point, the legacy primitive hit and the ray-to-point proximity. Legacy filters judge hits
 * through this type in acceptIntersection, and every field is fixed at construction.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPrimitive;

import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.RayPointProx;

/** One hit of a pick on 2012.1 geometry. */
public class IsectInfo
{
	public final GeomType searchType;
	public final Object obj;
	public final Point3d isectPoint;
	public final IPrimitive prim;
	public final RayPointProx prox;

	public IsectInfo(GeomType searchType, Object obj, Point3d isectPoint, IPrimitive prim, RayPointProx prox)
	{
		this.searchType = searchType;
		this.obj = obj;
		this.isectPoint = isectPoint;
		this.prim = prim;
		this.prox = prox;
	}
}
