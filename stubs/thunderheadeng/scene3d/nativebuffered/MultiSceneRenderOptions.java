/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: render options of two scenes. */
package thunderheadeng.scene3d.nativebuffered;

/** Render options of two scenes. */
public class MultiSceneRenderOptions implements ISceneRenderOptions
{
}
