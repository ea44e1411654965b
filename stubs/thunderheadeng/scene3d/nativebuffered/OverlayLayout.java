/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a stack of render layers. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.List;

/**
 * The layers a view is drawn in, bottom first.
 */
public class OverlayLayout
{
	private final List<Object> d_layers = new ArrayList<>();

	public void add(Object layer)
	{
		d_layers.add(layer);
	}

	/**
	 * Adds the axes indicator in a corner of the view.
	 *
	 * @param anchor where in the view it sits
	 * @param width its width, as a part of the view's
	 * @param height its height, as a part of the view's
	 */
	public void add(AxesScene axes, int anchor, float width, float height)
	{
		d_layers.add(axes);
	}
}
