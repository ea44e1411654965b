/* Stand-in for the thunderheadeng units layer: a source of a unit. */
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

/** Answers the unit in which a value is shown; it may change, e.g. with the unit system. */
public interface IUnitSrc
{
    Unit<?> getUnit();
}
