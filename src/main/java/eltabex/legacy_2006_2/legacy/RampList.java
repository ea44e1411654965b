package eltabex.legacy_2006_2.legacy;

import java.util.Hashtable;

import eltabex.legacy_2006_2.domain.Ramp;

/** The ramp list of files before version 14: ramps by ID, which materials named. */
public class RampList extends Hashtable<String, Ramp>
{
	private static final long serialVersionUID = 1L;

	/** @return the ramp of the given ID, null if none */
	public Ramp getRamp(String id)
	{
		// A null id throws NullPointerException, since Hashtable takes no null keys.
		return get(id);
	}
}
