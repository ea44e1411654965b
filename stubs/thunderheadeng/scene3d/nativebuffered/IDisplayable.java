/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: an object that can be put in a scene. */
package thunderheadeng.scene3d.nativebuffered;

/** An object that can be put in a scene. */
public interface IDisplayable
{
}
