/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: render options. */
package thunderheadeng.scene3d.nativebuffered;

/** Render options. */
public class SceneRenderOptions implements ISceneRenderOptions
{
}
