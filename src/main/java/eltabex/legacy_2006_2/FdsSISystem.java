/*
 * Supplies the unit FDS input uses for each quantity kind, as one shared instance. Kinds are plain
 * integers used as indexes into a fixed unit table.
 */
package eltabex.legacy_2006_2;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/**
 * The units FDS input uses (SI, with temperatures in degrees Celsius and energies in kJ).
 */
public final class FdsSISystem extends UnitSystem
{
	private static final FdsSISystem INSTANCE = new FdsSISystem();

	private final Unit[] d_units;

	private FdsSISystem()
	{
		Unit m = SI.METER, s = SI.SECOND, kg = SI.KILOGRAM, kJ = SI.JOULE.times(1000), kW = SI.WATT.times(1000);
		// The position in this array is the kind number, so the order must match the kind
		// constants. The 20 entries cover kinds 0 to 19.
		d_units = new Unit[] { m, s, SI.CELSIUS, m.divide(s), SI.PASCAL, SI.KELVIN.divide(m), m.divide(s.pow(2)),
			kW.divide(m.pow(3)), kg.divide(m.pow(3)), Unit.ONE, Unit.ONE, kW.divide(m.pow(2)), SI.WATT.divide(m.multiply(SI.KELVIN)),
			kJ.divide(kg.multiply(SI.KELVIN)), kW.divide(m.pow(2)), kJ.divide(kg), kg.divide(m.pow(2).multiply(s)),
			m.pow(3).divide(m.pow(2).multiply(s)), kJ, SI.KELVIN };
	}

	public static FdsSISystem getInstance()
	{
		return INSTANCE;
	}

	@Override
	public Unit getUnit(int kind)
	{
		// A kind outside 0–19 throws ArrayIndexOutOfBoundsException.
		return d_units[kind];
	}
}
