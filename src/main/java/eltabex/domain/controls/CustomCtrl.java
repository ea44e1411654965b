/*
 * Control whose logic output starts in a chosen state and switches at each value in a sorted set
 * of trip values on its numeric input. The trip values follow the input's unit: when the pin's
 * unit changes, the set is rebuilt in the new unit and listeners are notified. With no trip values
 * the control acts as a wire.
 */
package eltabex.domain.controls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.signals.AOneDoubleInPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class CustomCtrl extends AControl
{
	static final long serialVersionUID = 1L;

	private IInPin d_inPin;

	private IOutPin d_outPin;

	/** Initial state of the output of this control. */
	private boolean d_initState;

	/** The values at which the output switches. */
	private SortedSet<UnitDouble> d_tripValues;

	/** Constructs a control with no trip values. */
	public CustomCtrl()
	{
		this(false, new ArrayList<UnitDouble>());
	}

	public CustomCtrl(boolean initState, Collection<UnitDouble> tripVals)
	{
		// Copies the values into a TreeSet, which sorts them and drops any duplicates according to
		// their ordering.
		this(initState, new TreeSet<UnitDouble>(tripVals));
	}

	/**
	 * Stores the given set itself without copying, so later changes the caller makes to that set
	 * show through.
	 */
	public CustomCtrl(boolean initState, SortedSet<UnitDouble> tripVals)
	{
		d_initState = initState;
		d_tripValues = tripVals;
		d_inPin = new AOneDoubleInPin(this)
		{
			static final long serialVersionUID = 7930361730409851012L;

			@Override
			public void updateInputUnit(Unit targetUnit)
			{
				// Builds a fresh set and swaps it in rather than changing elements in place, so
				// the set's ordering stays valid for the new values.
				SortedSet<UnitDouble> newTripValues = new TreeSet<UnitDouble>();
				for (UnitDouble trip : d_tripValues)
					newTripValues.add(trip.reinterpret(targetUnit));
				d_tripValues = newTripValues;
				CustomCtrl.this.changedEvt();
			}

			@Override
			protected void changeInputUnit(Unit targetUnit)
			{
				SortedSet<UnitDouble> newTripValues = new TreeSet<UnitDouble>();
				for (UnitDouble trip : d_tripValues)
					newTripValues.add(new UnitDouble(trip.getValueNoUnit(), targetUnit));
				d_tripValues = newTripValues;
				CustomCtrl.this.changedEvt();
			}
		};
		d_outPin = new LogicOutPin(this);
	}

	@Override
	protected String getDefaultName()
	{
		return Intl.intl("custom");
	}

	public boolean isWire()
	{
		return d_tripValues.isEmpty();
	}

	@Override
	public Object clone()
	{
		CustomCtrl other = (CustomCtrl) super.clone();
		other.d_inPin = (IInPin) d_inPin.clone(other);
		other.d_outPin = (IOutPin) d_outPin.clone(other);
		// The trip set is copied so the clone can change its values without touching this
		// control's set.
		other.d_tripValues = new TreeSet<UnitDouble>(d_tripValues);
		return other;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof CustomCtrl))
			return false;

		CustomCtrl other = (CustomCtrl) o;

		return super.equals(o) && d_inPin.equals(other.d_inPin) && d_initState == other.d_initState
				&& d_tripValues.equals(other.d_tripValues);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() + 53803487 + d_inPin.hashCode() + theUtil.hashCode(d_initState)
				+ d_tripValues.hashCode();
	}

	@Override
	public boolean isEquiv(Object o)
	{
		return equals(o);
	}

	public IInPin getInputPin()
	{
		return d_inPin;
	}

	public List<? extends IOutPin> getOutputPins()
	{
		return Arrays.asList(new IOutPin[] { d_outPin });
	}

	public boolean getInitialState()
	{
		return d_initState;
	}

	public void setInitialState(boolean initState)
	{
		d_initState = initState;
		changedEvt();
	}

	public SortedSet<UnitDouble> getTripValues()
	{
		// Returns a read-only view; callers change the values through setTripValues, which copies
		// them.
		return Collections.unmodifiableSortedSet(d_tripValues);
	}

	public void setTripValues(Collection<UnitDouble> tripVals)
	{
		d_tripValues = new TreeSet<UnitDouble>(tripVals);
		changedEvt();
	}
}
