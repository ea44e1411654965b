/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a displayable object with a transform. */
package thunderheadeng.scene3d.nativebuffered;

/** A displayable object with a transform. */
public class Object3D implements IDisplayable
{
}
