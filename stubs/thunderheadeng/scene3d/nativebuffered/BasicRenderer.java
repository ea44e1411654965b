/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: renders scenes with a camera. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A layer that renders scenes, and the tools put on it, through a camera.
 */
public class BasicRenderer
{
	/** How the renderer sets the depth range. */
	public enum Mode { DEFAULT, Z_FIT_ONLY }

	private final Camera d_camera;
	private final List<IRenderable> d_renderables;
	private final List<Object> d_tools = new ArrayList<>();
	private Mode d_mode = Mode.DEFAULT;

	/** Renders through each scene's own camera. */
	public BasicRenderer(IRenderable... renderables)
	{
		this(null, renderables);
	}

	public BasicRenderer(Camera camera, IRenderable... renderables)
	{
		d_camera = camera;
		d_renderables = new ArrayList<>(Arrays.asList(renderables));
	}

	public void setMode(Mode mode)
	{
		d_mode = mode;
	}

	/** Puts a tool on the layer, to draw its guides and pointer. */
	public void add(Object tool)
	{
		d_tools.add(tool);
	}

	public void clear()
	{
		d_tools.clear();
	}
}
