/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: something a renderer draws. */
package thunderheadeng.scene3d.nativebuffered;

/**
 * Something a renderer can draw: a scene or an object drawn on its own.
 */
public interface IRenderable
{
}
