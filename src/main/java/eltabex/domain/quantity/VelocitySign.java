package eltabex.domain.quantity;

import eltabex.Intl;

/**
 * Sign given to a velocity output (FDS VELO_INDEX): always positive, or the sign of one component.
 */
public enum VelocitySign
	{
	ALWAYS_POSITIVE(Intl.intl("Always Positive")),
	MATCH_U(Intl.intl("Match U-Velocity")),
	MATCH_V(Intl.intl("Match V-Velocity")),
	MATCH_W(Intl.intl("Match W-Velocity"));

	/**
	 * toString gives this localized text, so lists show it rather than the constant name.
	 */
	private final String d_desc;

	private VelocitySign(String desc)
		{
		d_desc = desc;
		}

	@Override
	public String toString()
		{
		return d_desc;
		}
	}
