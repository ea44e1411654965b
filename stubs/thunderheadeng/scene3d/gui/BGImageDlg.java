/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the background image dialog. */
package thunderheadeng.scene3d.gui;

/** The background image dialog. */
public class BGImageDlg
{
}
