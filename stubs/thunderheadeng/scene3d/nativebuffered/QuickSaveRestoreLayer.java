/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a layer saving and restoring the picture. */
package thunderheadeng.scene3d.nativebuffered;

/** A layer saving and restoring the picture. */
public class QuickSaveRestoreLayer
{
}
