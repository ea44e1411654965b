/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a layer saving and restoring the picture. */
package thunderheadeng.scene3d.nativebuffered;

/**
 * A layer that saves the picture of the layers under it and restores it while only the layers
 * above change.
 */
public class QuickSaveRestoreLayer
{
	private boolean d_color = true;
	private boolean d_depth = true;
	private OverlayLayout d_layout;

	public void setColorEnabled(boolean enabled)
	{
		d_color = enabled;
	}

	public void setDepthEnabled(boolean enabled)
	{
		d_depth = enabled;
	}

	/** @param layout the layers whose picture is saved */
	public void setLayoutManager(OverlayLayout layout)
	{
		d_layout = layout;
	}
}
