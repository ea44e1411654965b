/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: render options of two scenes. */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.util.IPropertySet;

/**
 * Render options of several scenes at once: a value set goes to all, a value read comes from the
 * first.
 */
public class MultiSceneRenderOptions implements ISceneRenderOptions
{
	private final ISceneRenderOptions[] d_options;

	public MultiSceneRenderOptions(ISceneRenderOptions... options)
	{
		d_options = options;
	}

	public <T> T get(IPropertySet.Prop<T> prop)
	{
		return d_options[0].get(prop);
	}

	public <T> void set(IPropertySet.Prop<T> prop, T value)
	{
		for (ISceneRenderOptions o : d_options)
			o.set(prop, value);
	}
}
