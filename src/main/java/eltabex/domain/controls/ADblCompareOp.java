/*
 * Base for controls that compare a numeric input against a threshold with a unit and drive a logic
 * output. Its input pin adjusts the threshold whenever the input's unit changes, always through
 * setN, so listeners hear of the change.
 */
package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.Unit;

import eltabex.domain.signals.AOneDoubleInPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;

import thunderheadeng.units.UnitDouble;

public abstract class ADblCompareOp extends AControl
{
	static final long serialVersionUID = 1L;

	private IInPin d_inPin;

	private IOutPin d_outPin;

	private UnitDouble d_n;

	public ADblCompareOp(UnitDouble n)
	{
		d_n = n;
		d_inPin = new AOneDoubleInPin(this)
		{
			static final long serialVersionUID = 8732835046670516414L;

			@Override
			public void updateInputUnit(Unit targetUnit)
			{
				// Converts the threshold through UnitDouble.reinterpret, whereas changeInputUnit
				// below keeps the number and only swaps the unit; for example, 5 stays 5 in the
				// target unit.
				setN(d_n.reinterpret(targetUnit));
			}

			@Override
			protected void changeInputUnit(Unit targetUnit)
			{
				setN(new UnitDouble(d_n.getValueNoUnit(), targetUnit));
			}
		};
		d_outPin = new LogicOutPin(this);
	}

	@Override
	public Object clone()
	{
		ADblCompareOp other = (ADblCompareOp) super.clone();
		// The pins are cloned with the copy as their owner, so the copy doesn't share pins with
		// the original.
		other.d_inPin = (IInPin) d_inPin.clone(other);
		other.d_outPin = (IOutPin) d_outPin.clone(other);
		return other;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ADblCompareOp))
			return false;

		ADblCompareOp other = (ADblCompareOp) o;

		// The output pin takes no part in equality, and hashCode uses the same fields as equals.
		return super.equals(o) && d_inPin.equals(other.d_inPin) && d_n.equals(other.d_n);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() + 36999151 + d_inPin.hashCode() + d_n.hashCode();
	}

	public boolean isWire()
	{
		return false;
	}

	public UnitDouble getN()
	{
		return d_n;
	}

	public void setN(UnitDouble n)
	{
		d_n = n;
		changedEvt();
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
