/*
 * Describes a ramp-valued variant whose allowed inputs come from a list of Input constants, the
 * first of which supplies the default ramp's input. getRampInputs builds the menu of inputs for a
 * model. It collects the concrete inputs and adds the clock signal when SIGNALS is requested
 * without TIME. It then sorts them with the default first and the rest by name, and appends every
 * double-valued output pin of the model's signal-source devices, sorted by name.
 */
package eltabex.domain.variant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;

/**
 * A default ramp profile whose model dependencies can be represented by an allowed set of model types 
 *
 */
public class DefRampProfile implements IRampProfile {

	/**
	 * Each constant wraps a ramp input, except SIGNALS, which has none and instead makes
	 * getRampInputs list device signal pins.
	 */
	public enum Input {
		TIME(RampInputs.TIME),
		HEAT(RampInputs.HEAT),
		PRESSURE(RampInputs.PRESSURE),
		XPOS(RampInputs.XPOS),
		MASS(RampInputs.MASS),
		FLOW(RampInputs.FLOW),
		SIGNALS(null);
		
		public final IRampInput val;
		private Input(IRampInput val) {
			this.val = val;
		}
	}
	
	public final String dispName;
	public final Variant defValue;
	/** The first input is the default */
	public final Input[] inputs;
	
	public DefRampProfile(String dispName, int units, Input... inputs) {
		this(dispName, newRamp(units, inputs), inputs);
	}
	
	private static Ramp newRamp(int units, Input... inputs) {
		// The first input must carry a real ramp input because it becomes the default ramp's
		// input, so SIGNALS can never come first.
		assert inputs.length>0 && inputs[0].val!=null;
		// The default ramp starts with no points.
		return new Ramp(Collections.emptyList(), inputs[0].val, units);
	}
	
	public DefRampProfile(String dispName, Ramp ramp, Input... inputs) {
		assert inputs.length>0 && inputs[0].val!=null;
		this.dispName = dispName;
		this.inputs = inputs;
		this.defValue = Variant.ramp(ramp);
	}
	
	@Override
	public Variant.Type getType() {
		return Variant.Type.RAMP;
	}
	
	@Override
	public String getDisplayName() {
		return dispName;
	}
	
	@Override
	public Variant getDefaultValue() {
		return defValue;
	}
	
	@Override
	public Collection<IRampInput> getRampInputs(final PyroMod mod) {
		List<IRampInput> inputs = new ArrayList<>();
		for (Input i : this.inputs) {
			if (i.val != null) inputs.add(i.val);
		}
		// Uses test() on the declared inputs, not on the list built above.
		if (test(Input.SIGNALS) && !test(Input.TIME)) {
			// without a time input, the clock signal is added instead
			IDoubleOutPin pin = (IDoubleOutPin)Clock.INSTANCE.getOutputPins().get(0);
			inputs.add(new SignalInput(pin));
		}
		// Because inputs[0].val is asserted non-null, this is always the first declared input, and
		// the comparator pins it to the front by identity.
		final IRampInput defInput = inputs.get(0);
		Comparator<IRampInput> comp = new Comparator<IRampInput>() {
			@Override
			public int compare(IRampInput o1, IRampInput o2) {
				// Example: declared HEAT, TIME, MASS gives HEAT first, then TIME and MASS ordered
				// by getName ignoring case.
				if (o1 == defInput) {
					// first position
					return -1;
				}
				if (o2 == defInput) {
					// first position
					return 1;
				}
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		};
		Collections.sort(inputs, comp);
		// Signals are sorted separately and appended, so they always follow the fixed inputs. The
		// default input is never among them, so this sort is purely by name.
		if (test(Input.SIGNALS)) {
			List<IRampInput> signals = new ArrayList<>();
			for (IDevice dev : mod.getDevices().flatten()) {
				if (dev instanceof ISignalSource) {
					ISignalSource signalSource = (ISignalSource)dev;
					for (IOutPin pin : signalSource.getOutputPins()) {
						if (pin instanceof IDoubleOutPin) {
							signals.add(new SignalInput((IDoubleOutPin)pin));
						}
					}
				}
			}
			Collections.sort(signals, comp);
			inputs.addAll(signals);
		}
		return inputs;
	}
	
	/**
	 * Linear scan of the declared inputs by identity.
	 */
	private boolean test(Input input) {
		for (Input i : inputs) {
			if (i==input) return true;
		}
		return false;
	}
	
}
