package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IBoxCollector;

/** An object the 2012.1 picker can pick. */
public interface IPickable
{
	/** Reports where the ray from rayStart to rayEnd (unit direction rayDir) hits the object. */
	void pickPoints(IIsectCollector col, IIsectFilter filter, Point3d rayStart, Point3d rayEnd, Vector3d rayDir,
		ITest<AABox> test);

	/** Reports the parts of the object inside or across hull. */
	void pickBox(IBoxCollector col, IIsectFilter filter, ConvexHull hull);

	/** Reports the whole object, which lies inside the pick box. */
	void getAll(IBoxCollector col, IIsectFilter filter);
}
