/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: a mouse tool driven by a tool function. */
package thunderheadeng.scene3d.navtools;

import thunderheadeng.gui.tool.Tool;

/** A mouse tool driven by a tool function. */
public class CursorTool extends Tool
{
}
