/* Stand-in for the thunderheadeng Swing toolkit: guiDoubleField. */
package thunderheadeng.gui;

/** guiDoubleField. */
public class guiDoubleField extends ValueField<Double>
{
}
