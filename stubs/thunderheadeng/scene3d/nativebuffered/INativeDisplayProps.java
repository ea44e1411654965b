/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: display properties. */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.IDisplayProps;

/** Display properties. */
public interface INativeDisplayProps extends IDisplayProps
{
}
