/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: default display properties. */
package thunderheadeng.scene3d.nativebuffered;

/** Default display properties. */
public class DefNativeDisplayProps implements INativeDisplayProps
{
}
