/*
 * Holds the model's agent kinds, plus a static read-only table of five predefined kinds built once
 * when the class loads. Each predefined kind starts from the Pers defaults. It then gets its
 * DEFAULT_PROPERTIES name and its own diameter and velocity mean, low and high, in metres and
 * metres per second. The table keeps insertion order for iteration and offers lookup by name.
 */
package eltabex.domain.evac;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.Composite;

import thunderheadeng.units.UnitDouble;

/**
 * The model's agent kinds ({@link Pers}), and the kinds FDS+EVAC predefines (DEFAULT_PROPERTIES).
 */
public class PersList extends Composite<Pers> {
	static final long serialVersionUID = 1L;

	/** The predefined kinds by their FDS name, with their body size and walking speed. */
	public static final Map<String, Pers> PREDEFINED;

	static {
		// LinkedHashMap keeps the order Adult, Male, Female, Child, Elderly for anyone iterating
		// PREDEFINED.
		Map<String, Pers> m = new LinkedHashMap<>();
		predefined(m, "Adult", 0.51, 0.44, 0.58, 1.25, 0.95, 1.55);
		predefined(m, "Male", 0.54, 0.50, 0.58, 1.35, 1.15, 1.55);
		predefined(m, "Female", 0.48, 0.44, 0.52, 1.15, 0.95, 1.35);
		predefined(m, "Child", 0.42, 0.39, 0.45, 0.90, 0.60, 1.20);
		predefined(m, "Elderly", 0.50, 0.46, 0.54, 0.80, 0.50, 1.10);
		// Only the map is wrapped read-only; the Pers values inside can still be edited through
		// their setters.
		PREDEFINED = Collections.unmodifiableMap(m);
	}

	private static void predefined(Map<String, Pers> m, String name, double dia, double diaLow, double diaHigh,
			double vel, double velLow, double velHigh) {
		Pers p = new Pers(name);
		// Direct map puts override the constructor defaults without firing change events; for
		// Child the diameter becomes 0.42 m, ranging 0.39 to 0.45.
		p.getProps().put("DEFAULT_PROPERTIES", name);
		p.getProps().put("DIA_MEAN", new UnitDouble(dia, SI.METER));
		p.getProps().put("DIA_LOW", new UnitDouble(diaLow, SI.METER));
		p.getProps().put("DIA_HIGH", new UnitDouble(diaHigh, SI.METER));
		p.getProps().put("VEL_MEAN", new UnitDouble(vel, SI.METER.divide(SI.SECOND)));
		p.getProps().put("VEL_LOW", new UnitDouble(velLow, SI.METER.divide(SI.SECOND)));
		p.getProps().put("VEL_HIGH", new UnitDouble(velHigh, SI.METER.divide(SI.SECOND)));
		// The display name doubles as the map key, so a repeated name would replace the earlier
		// entry.
		m.put(name, p);
	}

	public PersList() {
		super(Intl.intl("Agent Kinds"), Pers.class);
	}
}
