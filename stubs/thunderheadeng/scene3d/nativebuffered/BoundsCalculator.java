/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: accumulates the bounds of displays. */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.geometry.AABox;

/**
 * Accumulates the world bounds of scenes and objects.
 */
public class BoundsCalculator
{
	private final AABox d_bounds = new AABox();

	public void add(ModelScene scene)
	{
		scene.getBounds(this);
	}

	public void add(Object3D... objs)
	{
		for (Object3D obj : objs)
			obj.getBounds(d_bounds);
	}

	public AABox getBounds()
	{
		return new AABox(d_bounds);
	}
}
