/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: display properties. */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;

/**
 * Display options of the renderer: the tolerances and the materials it holds.
 */
public interface INativeDisplayProps extends IDisplayProps
{
	NativeMaterial getNativeMat(IMaterial mat);
}
