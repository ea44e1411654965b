package eltabex.domain.signals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * Helpers for pins and signal sources.
 */
public class Util {

	/** The output pin of src with the given name, or null. */
	public static IOutPin getPin(ISignalSource src, String name) {
		// Throws if a pin's name is null. The first match wins, as names are unique per source.
		for (IOutPin pin : src.getOutputPins())
			if (pin.getName().equals(name))
				return pin;
		return null;
	}

	/** The input pins of the sinks. */
	public static List<IInPin> getInputPins(Iterator<? extends ISignalSink> sinks) {
		List<IInPin> rv = new ArrayList<>();
		// This consumes the iterator.
		while (sinks.hasNext())
			rv.add(sinks.next().getInputPin());
		return rv;
	}

	/** True if values in unit a can be converted to unit b. */
	public static boolean areCompatible(Unit a, Unit b) {
		return UnitDouble.areCompatible(a, b);
	}
}
