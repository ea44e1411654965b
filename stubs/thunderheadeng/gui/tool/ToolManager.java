/* Stand-in for the thunderheadeng Swing toolkit: ToolManager. */
package thunderheadeng.gui.tool;

/** ToolManager. */
public class ToolManager
{
}
