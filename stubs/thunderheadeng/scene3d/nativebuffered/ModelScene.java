/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a scene of displays. */
package thunderheadeng.scene3d.nativebuffered;

/** A scene of displays. */
public class ModelScene implements IRenderable
{
}
