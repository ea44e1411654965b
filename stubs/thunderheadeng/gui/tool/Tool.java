/* Stand-in for the thunderheadeng Swing toolkit: Tool. */
package thunderheadeng.gui.tool;

/** Tool. */
public abstract class Tool
{
}
