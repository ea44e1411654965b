/*
 * Base for controls that compare an integer input against a plain int threshold and drive a logic
 * output; the threshold has no unit, so no unit change needs handling.
 */
package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneIntInPin;

public abstract class AIntCompareOp extends AControl
{
	static final long serialVersionUID = 1L;

	/** Input value to compare */
	private IInPin d_inPin;

	private IOutPin d_outPin;

	private int d_n;

	public AIntCompareOp(int n)
	{
		d_n = n;
		d_inPin = new OneIntInPin(this);
		d_outPin = new LogicOutPin(this);
	}

	@Override
	public Object clone()
	{
		AIntCompareOp other = (AIntCompareOp) super.clone();
		// The pins are cloned with the copy as their owner, so the two controls don't share pins.
		other.d_inPin = (IInPin) d_inPin.clone(other);
		other.d_outPin = (IOutPin) d_outPin.clone(other);
		return other;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AIntCompareOp))
			return false;

		AIntCompareOp other = (AIntCompareOp) o;

		return super.equals(o) && d_inPin.equals(other.d_inPin) && d_n == other.d_n;
	}

	@Override
	public int hashCode()
	{
		// Adds the int threshold directly; the output pin is left out, as it is in equals.
		return super.hashCode() + 9698989 + d_inPin.hashCode() + d_n;
	}

	public int getN()
	{
		return d_n;
	}

	public void setN(int n)
	{
		d_n = n;
		changedEvt();
	}

	public boolean isWire()
	{
		return false;
	}

	public List<? extends IOutPin> getOutputPins()
	{
		return Arrays.asList(new IOutPin[] { d_outPin });
	}

	public IInPin getInputPin()
	{
		return d_inPin;
	}
}
