package eltabex.legacy_2006_2;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/**
 * The English units a 2006.2 model may show values in (feet, degrees Fahrenheit); kinds without
 * an English unit keep the FDS one.
 */
public final class FdsNonSISystem extends UnitSystem
{
	/**
	 * One shared instance, reached through getInstance.
	 */
	private static final FdsNonSISystem INSTANCE = new FdsNonSISystem();

	private FdsNonSISystem()
	{
	}

	public static FdsNonSISystem getInstance()
	{
		return INSTANCE;
	}

	@Override
	public Unit getUnit(int kind)
	{
		switch (kind) {
		case LENGTH:
			return NonSI.FOOT;
		case TEMPERATURE:
			return NonSI.FAHRENHEIT;
		case VELOCITY:
			// Velocity in ft/s and acceleration in ft/s².
			return NonSI.FOOT.divide(SI.SECOND);
		case ACCELERATION:
			return NonSI.FOOT.divide(SI.SECOND.pow(2));
		default:
			// Every other kind, including an unknown one, goes to the SI system, which throws for
			// a kind outside its table.
			return FdsSISystem.getInstance().getUnit(kind);
		}
	}
}
