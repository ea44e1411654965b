/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: render options. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.HashMap;

import thunderheadeng.util.IPropertySet;

/**
 * Render options held as values, with the defaults of the properties for those not set.
 */
public class SceneRenderOptions implements ISceneRenderOptions, Cloneable
{
	private HashMap<IPropertySet.Prop<?>, Object> d_values = new HashMap<>();

	@SuppressWarnings("unchecked")
	public <T> T get(IPropertySet.Prop<T> prop)
	{
		return d_values.containsKey(prop) ? (T)d_values.get(prop) : prop.defVal;
	}

	public <T> void set(IPropertySet.Prop<T> prop, T value)
	{
		d_values.put(prop, value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public SceneRenderOptions clone()
	{
		try
		{
			SceneRenderOptions o = (SceneRenderOptions)super.clone();
			o.d_values = (HashMap<IPropertySet.Prop<?>, Object>)d_values.clone();
			return o;
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}

	public boolean drawWireframe()
	{
		return get(DRAW_WIREFRAME);
	}

	public void setDrawWireframe(boolean b)
	{
		set(DRAW_WIREFRAME, b);
	}

	public boolean drawOutlines()
	{
		return get(DRAW_OUTLINES);
	}

	public void setDrawOutlines(boolean b)
	{
		set(DRAW_OUTLINES, b);
	}

	public boolean showMaterials()
	{
		return get(DRAW_MATERIALS);
	}

	public void setShowMaterials(boolean b)
	{
		set(DRAW_MATERIALS, b);
	}

	public void setLightingEnabled(boolean b)
	{
		set(LIGHTING, b);
	}

	public boolean useSmoothLighting()
	{
		return get(SMOOTH_LIGHTING);
	}

	public void setSmoothLightingEnabled(boolean b)
	{
		set(SMOOTH_LIGHTING, b);
	}
}
