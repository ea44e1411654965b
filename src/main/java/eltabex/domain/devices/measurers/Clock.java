/*
 * Defines the single shared time measurer: a gas point measurer of the TIME quantity at a default
 * free location. Deserialization resolves to INSTANCE, and equality treats any Clock as equal.
 */
package eltabex.domain.devices.measurers;

import java.io.ObjectStreamException;

import eltabex.Intl;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;

public class Clock extends GasPointMeasurer {
	private Clock() {this(Intl.intl("TIME"));}
	private Clock(final String name) {
		super(name, Quantity.TIME.create(), new FreePointLoc());
	}
	// Used during deserialization
	private Object readResolve() throws ObjectStreamException {
	  // Each deserialized Clock is replaced by the shared instance, so one clock exists per JVM.
	  return INSTANCE;
	}
	@Override
	public boolean equals(final Object obj) {
	 // Any Clock equals any other, whatever its name, quantity or location.
	 return obj == this || isClock(obj);
	}
	public static boolean isClock(final Object obj) {
	 return obj instanceof Clock;
	}

	static final long serialVersionUID = 1L;

	public static final Clock INSTANCE = new Clock();
}
