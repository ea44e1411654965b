/*
 * Base of controls that combine logic signals through one multi-connection input pin and one logic
 * output pin, both owned by this control. latches answers from the inputs wired in, and clone
 * gives each copy its own pins.
 */
package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.MultiLogicInPin;

/**
 * A logic operation (AND, OR) over any number of logic inputs.
 */
public abstract class ALogicOp extends AControl implements ILatchable
{
	static final long serialVersionUID = 1L;

	private IInPin d_inPin = new MultiLogicInPin(this, Integer.MAX_VALUE);
	private IOutPin d_outPin = new LogicOutPin(this);

	/** The result latches when every input latches. */
	@Override
	public boolean latches(ILogicOutPin pin)
	{
		// With no inputs the result is false, not the vacuous true the loop below would give.
		if (d_inPin.getConnections().isEmpty())
			return false;
		// A connection that is not a logic output counts as non-latching. Two latching alarms give
		// true, but one numeric source among them gives false.
		for (IOutPin in : d_inPin.getConnections())
			if (!(in instanceof ILogicOutPin) || !((ILogicOutPin) in).latches())
				return false;
		return true;
	}

	@Override
	public IInPin getInputPin()
	{
		return d_inPin;
	}

	@Override
	public List<? extends IOutPin> getOutputPins()
	{
		return Arrays.asList(new IOutPin[] { d_outPin });
	}

	@Override
	public Object clone()
	{
		ALogicOp other = (ALogicOp) super.clone();
		// Pins are rebuilt against the copy; otherwise the clone would keep pins bound to the
		// original control.
		other.d_inPin = (IInPin) d_inPin.clone(other);
		other.d_outPin = (IOutPin) d_outPin.clone(other);
		return other;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ALogicOp && super.equals(o) && d_inPin.equals(((ALogicOp) o).d_inPin);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() + d_inPin.hashCode();
	}
}
