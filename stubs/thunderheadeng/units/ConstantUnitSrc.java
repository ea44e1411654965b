/* Stand-in for the thunderheadeng units layer: a source that always answers one unit. */
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/** A unit source that always answers the same unit. */
public class ConstantUnitSrc implements IUnitSrc, Serializable
{
    static final long serialVersionUID = 1L;

    private final Unit<?> d_unit;

    public ConstantUnitSrc(Unit<?> unit)
    {
        d_unit = unit;
    }

    @Override
    public Unit<?> getUnit() { return d_unit; }
}
