/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a view: a camera looking at a scene on a surface. */
package thunderheadeng.scene3d.nativebuffered;

/** A view: a camera looking at a scene on a surface. */
public class View
{
}
