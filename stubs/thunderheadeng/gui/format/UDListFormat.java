/* Stand-in for the thunderheadeng Swing toolkit: UDListFormat. */
package thunderheadeng.gui.format;

/** UDListFormat. */
public class UDListFormat extends java.text.Format
{
}
