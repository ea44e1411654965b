/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: accumulates the bounds of displays. */
package thunderheadeng.scene3d.nativebuffered;

/** Accumulates the bounds of displays. */
public class BoundsCalculator
{
}
