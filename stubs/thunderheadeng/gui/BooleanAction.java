/* Stand-in for the thunderheadeng Swing toolkit: BooleanAction. */
package thunderheadeng.gui;

/** BooleanAction. */
public abstract class BooleanAction extends guiAction
{
}
