/* Stand-in for the thunderheadeng Swing toolkit: UnitDoubleFormat. */
package thunderheadeng.gui.format;

/** UnitDoubleFormat. */
public class UnitDoubleFormat extends java.text.Format
{
}
