/* Stand-in for the thunderheadeng Swing toolkit: DoubleListFormat. */
package thunderheadeng.gui.format;

/** DoubleListFormat. */
public class DoubleListFormat extends java.text.Format
{
}
