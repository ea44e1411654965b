package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

/**
 * How a surface of a 2012.1 model burns.
 */
public final class Fuel
{
	private Fuel()
	{
	}

	/** The way a surface's reaction is given. */
	public interface IReac extends Serializable
	{
	}

	/** A heat release rate given outright (HRRPUA or MLRPUA) rather than by pyrolysis. */
	public static class ManualReac implements IReac
	{
		/**
		 * Holds no rate. The rate stays in the surface's SURF parameters.
		 */
		static final long serialVersionUID = 1L;
	}
}
