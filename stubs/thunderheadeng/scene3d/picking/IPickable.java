/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: an object that can be picked. */
package thunderheadeng.scene3d.picking;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.CancelledException;

/**
 * An object a pick can find: it reports the points a ray meets and whether a box holds it. The
 * static helpers pick display geometry primitive by primitive through the geometry kernel.
 */
public interface IPickable
{
	void pickPoints(IIsectCollector col, IIsectFilter filter, Point3d rayStart, Point3d rayEnd, Vector3d rayDir, ITest<AABox> test);

	void pickBox(IBoxCollector col, IIsectFilter filter, ConvexHull hull);

	/** Gives consumer the objects this pickable stands for, as when a box holds it whole. */
	default void getAll(Consumer<Object> consumer, IIsectFilter filter)
	{
		getAll(this, consumer, filter);
	}

	static boolean accepts(Object obj, IIsectFilter filter)
	{
		return filter.acceptPickObjType(obj.getClass()) && filter.acceptPickObject(obj);
	}

	/** Picks the primitives of the display geometry of obj along the ray. */
	static void pickPoints(Object obj, Supplier<DisplayGeom> geom, IIsectCollector col, IIsectFilter filter, Point3d rayStart,
		Point3d rayEnd, Vector3d rayDir, ITest<AABox> test)
	{
		if (!accepts(obj, filter))
			return;
		DisplayGeom dg = geom.get();
		List<IPrimitive> prims = GeomUtil.explode(dg.node.flatten().getLocalGeom(), IPrimitive.class);
		for (int i = 0; i < prims.size(); i++)
			prims.get(i).pickPoints(convertCollector(col, dg.props.get(i)), filter, obj, rayStart, rayEnd, rayDir, test);
	}

	/** Picks the primitives of the display geometry of obj inside or across the hull. */
	static void pickBox(Object obj, Supplier<DisplayGeom> geom, IBoxCollector col, IIsectFilter filter, ConvexHull hull)
	{
		if (!accepts(obj, filter))
			return;
		DisplayGeom dg = geom.get();
		try
		{
			dg.node.flatten().getLocalGeom().pickBox(obj, filter, hull, convertCollector(col, IPrimProps.DEF));
		}
		catch (CancelledException e)
		{
			// the pick was cancelled: what was found stands
		}
	}

	static void getAll(Object obj, Consumer<Object> consumer, IIsectFilter filter)
	{
		if (accepts(obj, filter))
			consumer.accept(obj);
	}

	/** Returns a kernel collector that hands its points to col, faces with props. */
	static thunderheadeng.geometry.objs.IIsectCollector convertCollector(IIsectCollector col, IPrimProps props)
	{
		return new thunderheadeng.geometry.objs.IIsectCollector()
		{
			public void addNonFace(Object obj, Point3d pt, GeomType type)
			{
				col.addNonFace(obj, pt, type);
			}

			public void addInfinite(Object obj, Point3d pt, GeomType type, IPrimitive prim)
			{
				col.addInfinite(obj, pt, type, prim);
			}

			public void addFace(Object obj, Point3d pt, Supplier<IFace> prim, Supplier<Vector3d> normal)
			{
				col.addFace(obj, pt, prim, normal, props);
			}
		};
	}

	/** Returns a kernel collector that hands its objects to col. */
	static thunderheadeng.geometry.objs.IBoxCollector convertCollector(IBoxCollector col, IPrimProps props)
	{
		return col::add;
	}
}
