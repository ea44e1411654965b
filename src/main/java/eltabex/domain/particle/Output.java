package eltabex.domain.particle;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * How long particles live and how many of them are written to the output (FDS AGE,
 * SAMPLING_FACTOR). Immutable.
 */
public class Output implements Serializable {
	static final long serialVersionUID = 1L;

	/** Lifetime of a particle (FDS AGE, default 1e5 s). */
	public final UnitDouble d_age;
	/** One in this many particles is written (FDS SAMPLING_FACTOR). */
	public final int d_samplingFactor;

	public Output(int samplingFactor) {
		// This is the same default a null age gets in the other constructor.
		this(new UnitDouble(1e5, SI.SECOND), samplingFactor);
	}

	/** @param age the lifetime; null for the FDS default */
	public Output(UnitDouble age, int samplingFactor) {
		// d_age is therefore never null.
		d_age = age != null ? age : new UnitDouble(1e5, SI.SECOND);
		d_samplingFactor = samplingFactor;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Output && ((Output) o).d_samplingFactor == d_samplingFactor && theUtil.equal(((Output) o).d_age, d_age);
	}

	@Override
	public int hashCode() {
		// Both fields that equals compares go into the hash.
		return theUtil.hashCode(d_age) * 31 + d_samplingFactor;
	}
}
