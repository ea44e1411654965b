/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a saved camera state. */
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

/** A saved camera state. */
public class CameraRecord implements Serializable
{
}
