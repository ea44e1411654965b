/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the 3D view panel. */
package thunderheadeng.scene3d.nativebuffered;

import javax.swing.JPanel;

/** The 3D view panel. */
public class RenderComponent extends JPanel
{
}
