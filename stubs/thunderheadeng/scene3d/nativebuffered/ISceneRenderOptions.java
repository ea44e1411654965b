/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: render options. */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.util.IPropertySet;

/**
 * How a scene is drawn: wireframe, outlines, materials, lighting and polygon offsets.
 */
public interface ISceneRenderOptions
{
	IPropertySet.Prop<Boolean> DRAW_WIREFRAME = new IPropertySet.Prop<>("render.wireframe", false);
	IPropertySet.Prop<Boolean> DRAW_OUTLINES = new IPropertySet.Prop<>("render.outlines", false);
	IPropertySet.Prop<Boolean> DRAW_MATERIALS = new IPropertySet.Prop<>("render.materials", true);
	IPropertySet.Prop<Boolean> LIGHTING = new IPropertySet.Prop<>("render.lighting", true);
	IPropertySet.Prop<Boolean> SMOOTH_LIGHTING = new IPropertySet.Prop<>("render.smoothLighting", false);
	/** factor and units of the offset of filled polygons */
	IPropertySet.Prop<float[]> SOLID_POLYGON_OFFSET = new IPropertySet.Prop<>("render.solidOffset", new float[] {1.f, 1.f});
	/** factor and units of the offset of outlines */
	IPropertySet.Prop<float[]> OUTLINE_POLYGON_OFFSET = new IPropertySet.Prop<>("render.outlineOffset", new float[] {0.f, 0.f});

	<T> T get(IPropertySet.Prop<T> prop);

	<T> void set(IPropertySet.Prop<T> prop, T value);
}
