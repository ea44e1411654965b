/* Stand-in for the thunderheadeng Swing toolkit: guiValueField. */
package thunderheadeng.gui;

/** guiValueField. */
public interface guiValueField
{
}
