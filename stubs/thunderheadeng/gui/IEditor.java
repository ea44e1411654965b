/* Stand-in for the thunderheadeng Swing toolkit: IEditor. */
package thunderheadeng.gui;

/** IEditor. */
public interface IEditor<T>
{
}
