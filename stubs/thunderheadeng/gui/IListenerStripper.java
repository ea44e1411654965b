/* Stand-in for the thunderheadeng Swing toolkit: IListenerStripper. */
package thunderheadeng.gui;

/** IListenerStripper. */
public interface IListenerStripper
{
}
