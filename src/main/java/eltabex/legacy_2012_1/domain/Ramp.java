package eltabex.legacy_2012_1.domain;

import java.io.Serializable;
import java.util.List;

/**
 * A ramp of a 2012.1 model (FDS RAMP): its ID and its (T, F) points in file order.
 */
public class Ramp implements Serializable
{
	static final long serialVersionUID = 1L;

	public final String id;
	/**
	 * Each array is one (T, F) point. The list is kept as given, not copied.
	 */
	public final List<double[]> points;

	public Ramp(String id, List<double[]> points)
	{
		this.id = id;
		this.points = points;
	}
}
