/* Stand-in for the thunderheadeng Swing toolkit: guiExceptionError. */
package thunderheadeng.gui;

/** guiExceptionError. */
public class guiExceptionError
{
}
