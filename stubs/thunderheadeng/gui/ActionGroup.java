/* Stand-in for the thunderheadeng Swing toolkit: ActionGroup. */
package thunderheadeng.gui;

/** ActionGroup. */
public class ActionGroup
{
}
