/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: something a renderer draws. */
package thunderheadeng.scene3d.nativebuffered;

/** Something a renderer draws. */
public interface IRenderable
{
}
