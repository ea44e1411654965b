/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: an object that can be put in a scene. */
package thunderheadeng.scene3d.nativebuffered;

/**
 * An object a scene holds for display.
 */
public interface IDisplayable
{
	/** Releases what the object holds for drawing. */
	void dispose();
}
