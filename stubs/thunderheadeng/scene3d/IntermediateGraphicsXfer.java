/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: an off-screen image transfer. */
package thunderheadeng.scene3d;

/**
 * Carries pictures between the renderer and dialogs that show them; there is nothing to carry
 * here, so it only keeps whether it is held.
 */
public class IntermediateGraphicsXfer
{
	private boolean d_released;

	/** Frees what the last transfer used. */
	public void dispose()
	{
	}

	/** Frees the transfer for good. */
	public void release()
	{
		d_released = true;
	}
}
