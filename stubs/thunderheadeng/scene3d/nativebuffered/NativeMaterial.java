/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a material prepared for drawing. */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;

/**
 * A material as the renderer holds it: the material and the attributes it had when last updated.
 */
public class NativeMaterial
{
	public final IMaterial material;
	private IMatAttrs d_attrs;

	NativeMaterial(IMaterial material)
	{
		this.material = material;
		update();
	}

	void update()
	{
		d_attrs = material.getAttributes();
	}

	public IMatAttrs getAttributes()
	{
		return d_attrs;
	}
}
