/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: the colours of tool feedback. */
package thunderheadeng.scene3d;

import java.awt.Color;

import thunderheadeng.util.IPropertySet;

/**
 * The colour keys of what the tools draw in the scene.
 */
public class SceneColors
{
	public static final IPropertySet.Prop<Color> TOOL_COLOR = new IPropertySet.Prop<>("tool", Color.GREEN);
	public static final IPropertySet.Prop<Color> TOOL_GUIDES_COLOR = new IPropertySet.Prop<>("tool.guides", new Color(0x80FF80));
	public static final IPropertySet.Prop<Color> SNAP_POINT_COLOR = new IPropertySet.Prop<>("snap.point", Color.MAGENTA);

	private SceneColors()
	{
	}
}
