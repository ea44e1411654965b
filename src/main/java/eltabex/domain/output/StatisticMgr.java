package eltabex.domain.output;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The model's measurement statistics (FDS DEVC with STATISTICS).
 */
public class StatisticMgr extends Composite<IMeasurementStat> {
	static final long serialVersionUID = 1L;

	public StatisticMgr() {
		// The default name is the localized "Statistics".
		this(Intl.intl("Statistics"));
	}

	public StatisticMgr(String name) {
		super(name, IMeasurementStat.class);
	}
}
