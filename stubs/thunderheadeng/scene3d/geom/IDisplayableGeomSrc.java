/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a source of display geometry. */
package thunderheadeng.scene3d.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;

/**
 * An object that gives display geometry for the scene and can be hidden. By default it is picked
 * by its display geometry, built with no display options.
 */
public interface IDisplayableGeomSrc extends IPickable
{
	/** Properties used when an object is picked rather than drawn. */
	IPrimProps DEF_PROPS = IPrimProps.DEF;

	AABox getBounds();

	DisplayGeom getDisplayGeom(IDisplayProps props);

	boolean isVisible();

	void setVisible(boolean visible);

	@Override
	default void pickPoints(IIsectCollector col, IIsectFilter filter, Point3d rayStart, Point3d rayEnd, Vector3d rayDir, ITest<AABox> test)
	{
		IPickable.pickPoints(this, () -> getDisplayGeom(null), col, filter, rayStart, rayEnd, rayDir, test);
	}

	@Override
	default void pickBox(IBoxCollector col, IIsectFilter filter, ConvexHull hull)
	{
		IPickable.pickBox(this, () -> getDisplayGeom(null), col, filter, hull);
	}
}
