/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: one pick. */
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * One point a pick found: what kind of geometry, on which object, where, on which primitive, with
 * which properties and how close to the mouse.
 */
public class IsectInfo
{
	public final GeomType searchType;
	public final Object obj;
	public final Point3d isectPoint;
	/** gives the primitive hit, or is null */
	public final Supplier<? extends IPrimitive> getPrim;
	public final IPrimProps props;
	public final RayPointProx prox;

	public IsectInfo(GeomType searchType, Object obj, Point3d isectPoint, Supplier<? extends IPrimitive> getPrim, IPrimProps props, RayPointProx prox)
	{
		this.searchType = searchType;
		this.obj = obj;
		this.isectPoint = isectPoint;
		this.getPrim = getPrim;
		this.props = props;
		this.prox = prox;
	}
}
