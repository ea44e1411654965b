/* Stand-in for the thunderheadeng Swing toolkit: guiIntField. */
package thunderheadeng.gui;

/** guiIntField. */
public class guiIntField extends ValueField<Integer>
{
}
