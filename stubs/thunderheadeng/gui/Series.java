/* Stand-in for the thunderheadeng Swing toolkit: Series. */
package thunderheadeng.gui;

/** Series. */
public class Series
{
}
