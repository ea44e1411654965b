/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a material prepared for drawing. */
package thunderheadeng.scene3d.nativebuffered;

/** A material prepared for drawing. */
public class NativeMaterial
{
}
