/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: one picking session. */
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * The rules of one pick: which objects it finds and sees, and how it orders equal hits.
 */
public interface IPickSession
{
	IPickConfig[] getPickConfigs();

	/** Marks the pickables whose bounds pass test. */
	void find(IPickConfig config, ITest<AABox> test, IResult<IPickable> result);

	boolean isVisible(IPickConfig config, Object obj);

	/** @return whether only the edges and vertices of obj can be picked */
	boolean isWireframe(IPickConfig config, Object obj);

	void pickPoints(IPickable tested, IIsectCollector col, IIsectFilter filter, Point3d rayStart, Point3d rayEnd, Vector3d rayDir, ITest<AABox> test);

	void pickBox(IPickable tested, IBoxCollector col, IIsectFilter filter, ConvexHull hull);

	/** Orders objects hit equally well; lower first. */
	int compare(Object a, Object b);

	boolean isOcclusionTarget(Object obj);

	boolean isOcclusionSource(Object obj);
}
