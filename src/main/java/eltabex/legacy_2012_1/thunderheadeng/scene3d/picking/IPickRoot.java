package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IPickConfig;

/** What the 2012.1 picker picks from: its objects by picking pass, and how each is shown. */
public interface IPickRoot
{
	/**
	 * The picking passes; each is handed to find to get the objects of that pass.
	 */
	IPickConfig[] getPickConfigs();

	/** Reports to result the objects of the pass whose bounds test accepts. */
	void find(IPickConfig config, ITest<AABox> test, IResult<IPickable> result);

	/** Whether the object hides what lies behind it. */
	boolean isOcclusionSource(Object obj);

	/** Whether the object is not picked where another hides it. */
	boolean isOcclusionTarget(Object obj);

	/**
	 * Whether the object is shown as wireframe.
	 */
	boolean isWireframe(Object obj);

	boolean isVisible(Object obj);

	/** Orders two objects picked at the same place (negative: obj1 first). */
	int compare(Object obj1, Object obj2);
}
