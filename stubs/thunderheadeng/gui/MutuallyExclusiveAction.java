/* Stand-in for the thunderheadeng Swing toolkit: MutuallyExclusiveAction. */
package thunderheadeng.gui;

/** MutuallyExclusiveAction. */
public abstract class MutuallyExclusiveAction extends SelectableAction
{
}
