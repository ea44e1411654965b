/* Stand-in for the thunderheadeng Swing toolkit: ColorIcon. */
package thunderheadeng.gui;

/** ColorIcon. */
public class ColorIcon implements javax.swing.Icon
{
}
