/* Stand-in for the thunderheadeng Swing toolkit: ValueFields. */
package thunderheadeng.gui;

/** ValueFields. */
public final class ValueFields
{
}
