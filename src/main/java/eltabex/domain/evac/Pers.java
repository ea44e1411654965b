/*
 * Builds an agent-kind record whose constructor fills the field map with defaults for five
 * distributions and for the force, body, noise, smoke, time-step and output fields. Values go
 * straight into getProps, so no change event fires during construction, and insertion order sets
 * the order getPropNames reports. Fields with units are stored as UnitDouble, the rest as plain
 * numbers or booleans. diff then compares two kinds field by field, so a writer can emit only the
 * fields that differ.
 */
package eltabex.domain.evac;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * FDS+EVAC PERS record: the properties of a kind of agent. A new one holds the FDS+EVAC defaults
 * for every field, so that only the fields that differ need to be written.
 */
public class Pers extends AEvacObj {
	static final long serialVersionUID = 1L;

	public Pers(String name) {
		super(name);
		// Each setDist call puts six fields. The detection, pre-evacuation and tau times use type
		// 0 with low and high of zero, while diameter and velocity use type 1 with a range around
		// the mean, e.g. velocity mean 1.25 with low 0.95 and high 1.55.
		setDist("DET_EVAC_DIST", "DET_MEAN", "DET_PARA", "DET_PARA2", "DET_LOW", "DET_HIGH", 0, 0.0, 0.0, 0.0, SI.SECOND);
		setDist("PRE_EVAC_DIST", "PRE_MEAN", "PRE_PARA", "PRE_PARA2", "PRE_LOW", "PRE_HIGH", 0, 10.0, 0.0, 0.0, SI.SECOND);
		setDist("TAU_EVAC_DIST", "TAU_MEAN", "TAU_PARA", "TAU_PARA2", "TAU_LOW", "TAU_HIGH", 0, 1.0, 0.0, 0.0, SI.SECOND);
		setDist("DIAMETER_DIST", "DIA_MEAN", "DIA_PARA", "DIA_PARA2", "DIA_LOW", "DIA_HIGH", 1, 0.51, 0.44, 0.58, SI.METER);
		setDist("VELOCITY_DIST", "VEL_MEAN", "VEL_PARA", "VEL_PARA2", "VEL_LOW", "VEL_HIGH", 1, 1.25, 0.95, 1.55, SI.METER.divide(SI.SECOND));
		// Fields with a physical unit carry it in a UnitDouble, so a compared value must match in
		// both number and unit.
		getProps().put("FCONST_A", new UnitDouble(2000, SI.NEWTON));
		getProps().put("FCONST_B", new UnitDouble(0.08, SI.METER));
		// Unitless fields are bare Double, Integer or Boolean values, and diff compares them with
		// their own equals, so an Integer 0 and a Double 0.0 would count as different.
		getProps().put("L_NON_SP", 0.5);
		getProps().put("C_YOUNG", new UnitDouble(120000, SI.NEWTON.divide(SI.METER)));
		getProps().put("KAPPA", new UnitDouble(40000, SI.KILOGRAM.divide(SI.METER.multiply(SI.SECOND))));
		getProps().put("D_TORSO_MEAN", new UnitDouble(0.3, SI.METER));
		getProps().put("D_SHOULDER_MEAN", new UnitDouble(0.19, SI.METER));
		getProps().put("TAU_ROT", new UnitDouble(0.2, SI.SECOND));
		getProps().put("M_INERTIA", new UnitDouble(4.0, SI.KILOGRAM.multiply(SI.METER.pow(2))));
		getProps().put("FAC_A_WALL", 1.0);
		getProps().put("FAC_B_WALL", 0.5);
		getProps().put("LAMBDA_WALL", 0.2);
		getProps().put("FC_DAMPING", new UnitDouble(500, SI.NEWTON.multiply(SI.SECOND).divide(SI.METER)));
		getProps().put("V_ANGULAR", new UnitDouble(8.0, SI.RADIAN.divide(SI.SECOND)));
		getProps().put("NOISEME", 0.0);
		getProps().put("NOISETH", 0.01);
		getProps().put("NOISECM", 3.0);
		getProps().put("HUMAN_SMOKE_HEIGHT", new UnitDouble(1.6, SI.METER));
		getProps().put("FED_DOOR_CRIT", 0.000001);
		getProps().put("SMOKE_MIN_SPEED", 0.1);
		getProps().put("DENS_INIT", 0.0);
		getProps().put("EVAC_DT_MAX", new UnitDouble(0.01, SI.SECOND));
		getProps().put("EVAC_DT_MIN", new UnitDouble(0.001, SI.SECOND));
		getProps().put("NOT_RANDOM", Boolean.FALSE);
		// Stored as an Integer, unlike the Double values around it.
		getProps().put("COLOR_METHOD", -1);
		getProps().put("OUTPUT_SPEED", Boolean.FALSE);
		getProps().put("OUTPUT_FED", Boolean.FALSE);
		getProps().put("OUTPUT_CONTACT_FORCE", Boolean.FALSE);
		getProps().put("OUTPUT_TOTAL_FORCE", Boolean.FALSE);
	}

	/** Sets a distribution's fields: type, mean, low and high (parameters 0). */
	private void setDist(String type, String mean, String para, String para2, String low, String high,
			int dist, double meanVal, double lowVal, double highVal, Unit<?> unit) {
		// The distribution type goes in as an Integer, while both extra parameters go in as Double
		// 0.0.
		getProps().put(type, dist);
		getProps().put(mean, new UnitDouble(meanVal, unit));
		getProps().put(para, 0.0);
		getProps().put(para2, 0.0);
		getProps().put(low, new UnitDouble(lowVal, unit));
		getProps().put(high, new UnitDouble(highVal, unit));
	}

	@Override
	public String getFDSType() {
		return "PERS";
	}

	/** The names among names whose values differ between a and b. */
	public static Collection<String> diff(Collection<String> names, Pers a, Pers b) {
		List<String> rv = new ArrayList<>();
		// Objects.equals counts two missing fields as equal and a missing field against a set one
		// as different; the result keeps the order of names.
		for (String n : names)
			if (!Objects.equals(a.getProp(n), b.getProp(n)))
				rv.add(n);
		return rv;
	}
}
