/*
 * Intersection filter whose four checks each delegate to a public, replaceable predicate field.
 * Every field accepts everything by default, so a caller configures the filter by assigning only
 * the fields it needs.
 */
package eltabex.mv.tools;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Predicates;

public class DefaultIsectFilter implements IIsectFilter {
	public Predicate<Class> objType = Predicates.alwaysTrue();
	public Predicate<Object> obj = Predicates.alwaysTrue();
	public BiPredicate<Object, GeomType> geomType = (a,b) -> true;
	public Predicate<IsectInfo> isect = Predicates.alwaysTrue();

	@Override
	public boolean acceptPickObjType(Class type) {
		return objType.test(type);
	}

	@Override
	public boolean acceptPickObject(Object obj) {
		return this.obj.test(obj);
	}

	@Override
	public boolean acceptGeomType(Object obj, GeomType type) {
		return geomType.test(obj, type);
	}

	public boolean acceptIntersection(IsectInfo iInfo) {
		return isect.test(iInfo);
	}

	/**
	 * The returned predicate ignores the object and accepts a geometry type only if it is
	 * identical to one of the given types. If no types are given, it rejects every type.
	 */
	public static BiPredicate<Object, GeomType> acceptGeomTypes(GeomType... types) {
		return (o,t) -> {
			for (GeomType gt : types)
				if (gt == t)
					return true;
			return false;
		};
	}
}
