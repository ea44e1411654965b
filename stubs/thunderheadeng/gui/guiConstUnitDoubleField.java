/* Stand-in for the thunderheadeng Swing toolkit: guiConstUnitDoubleField. */
package thunderheadeng.gui;

/** guiConstUnitDoubleField. */
public class guiConstUnitDoubleField extends ValueField<thunderheadeng.units.UnitDouble>
{
}
