package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;

/** The statistics of a 2012.1 model; their FDS records stay with the model's additional records. */
public class StatisticMgr extends Composite<IPyroObject>
{
	/**
	 * Kept at 1 so statistic lists saved earlier with this class still deserialize.
	 */
	static final long serialVersionUID = 1L;

	public StatisticMgr()
	{
		super("Statistics");
	}
}
