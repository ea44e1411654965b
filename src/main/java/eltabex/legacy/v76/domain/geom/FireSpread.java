/*
 * Holds final references to a source point and a spread rate, and two instances are equal when
 * both values are equal. It is registered as a legacy type, but its conversion method always
 * throws instead of producing an object.
 */
package eltabex.legacy.v76.domain.geom;

import java.io.Serializable;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class FireSpread implements Serializable, ILegacy_2012_1 {
    static final long serialVersionUID = 1L;
    public final UnitPoint3D d_source;
    public final UnitDouble d_spreadRate;
    
    public FireSpread(UnitPoint3D source, UnitDouble spreadRate) {
        d_source = source;
        d_spreadRate = spreadRate;
    }
    
    @Override
    public boolean equals (Object obj)
    {
        if (obj == this)
            return true;
        else if (!(obj instanceof FireSpread))
            return false;
        else
        {
            FireSpread other = (FireSpread) obj;
        
            // The source point is compared first, so the spread rate is compared only when the
            // sources match.
            return (   d_source.equals (other.d_source)
                    && d_spreadRate.equals (other.d_spreadRate));
        }
    }

	@Override
	public Object fromLegacy (LegacyDictionary_2012_1 dict)
	{
		// Any conversion attempt ends here with an unchecked exception, so a dictionary walk that
		// reaches this object aborts.
		throw new RuntimeException ("No such method.");
	}
}
