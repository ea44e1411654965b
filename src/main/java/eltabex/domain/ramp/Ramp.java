package eltabex.domain.ramp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

public class Ramp implements Serializable, Cloneable, IDirectDependent
	{
	static final long serialVersionUID = 1;

	public Ramp(Collection<Entry> recs, IRampInput defaultInput, int fUnitType)
		{
		this(recs, defaultInput, defaultInput, fUnitType);
		}

	public Ramp(Collection<Entry> recs, IRampInput defaultInput, IRampInput currentInput, int fUnitType)
		{
		d_rampRecords = new ArrayList<>(recs);
		this.d_defaultInput = defaultInput;
		this.d_input = currentInput;
		this.d_fUnitType = fUnitType;
		}

	/** Returns the ramp's time unit type. */
	public int getTUnitType()
		{
		return d_input.getUnitType();
		}

	/** Returns the "default" input. */
	public IRampInput getDefaultInput()
		{
		return d_defaultInput;
		}

	/** Returns the current actual input. */
	public IRampInput getInput()
		{
		return d_input;
		}

	/** Returns the ramp's function unit type. */
	public int getFUnitType()
		{
		return d_fUnitType;
		}

	/**
	 * Deep-copies the record list so that swapping records in the clone, as ReplaceInputTask does,
	 * leaves this ramp untouched. Entry fields are final, so copying each Entry is enough.
	 */
	@Override
	public Object clone()
		{
		try
			{
			Ramp ret = (Ramp)super.clone();
			ret.d_rampRecords = new ArrayList<>(d_rampRecords.size());
			for(Entry e : d_rampRecords)
				ret.d_rampRecords.add((Entry)e.clone());
			return ret;
			}
		catch(CloneNotSupportedException ex)
			{
			// Cannot happen, because Ramp implements Cloneable.
			assert(false);
			return null;
			}
		}

	/**
	 * Sets the current input, keeping the default input and the function values.
	 * If the time units of the new input are not compatible with the old ones, the time values are reinterpreted in the new units.
	 * @param newInput the new current input
	 */
	public Task taskSetInput(IRampInput newInput)
		{
		return new ReplaceInputTask(newInput);
		}

	private class ReplaceInputTask extends AUndoableTask
		{
		public ReplaceInputTask(IRampInput i)
			{
			this.d_replacement = i;
			}
		/**
		 * The current time unit is read from the first entry; an empty ramp simply swaps the
		 * input.
		 */
		@Override
		public void run()
			{
			this.d_oldInput = d_input;
			UnitSystem uSys = EltaBex.getApp().getUnitSystem();
			// Falls back to SI units when the application has no unit system set.
			if(uSys==null)uSys = SIUS.getInstance();
			Unit oldUnit = d_rampRecords.isEmpty() ? null : d_rampRecords.get(0).t.getUnit();
			Unit newUnit = uSys.getUnit(d_replacement.getUnitType());
			// With compatible units the stored values already convert, so they are left alone.
			// With incompatible units the numbers are kept and only their unit changes; for
			// example 5 in seconds becomes 5 in the new unit.
			if(oldUnit!=null && !UnitDouble.areCompatible(oldUnit, newUnit))
				{
				// need to change the old time values...
				d_oldVals = d_rampRecords;
				List<Entry> newVals = new ArrayList<>(d_rampRecords.size());
				for(Entry e : d_rampRecords)
					newVals.add(new Entry(e.t.reinterpret(newUnit), e.f));
				d_rampRecords = newVals;
				}
			else
				d_oldVals = null;

			d_input = d_replacement;
			}
		@Override
		public void undo()
			{
			d_input = d_oldInput;
			if(d_oldVals!=null)
				d_rampRecords = d_oldVals;
			}

		private final IRampInput d_replacement;
		private List<Entry> d_oldVals;
		private IRampInput d_oldInput;
		}

	@Override
	public boolean equals(Object o2)
		{
		if(!(o2 instanceof Ramp)) return false;
		Ramp otherWf = (Ramp)o2;
		return (this.d_rampRecords.equals(otherWf.d_rampRecords)
				&& this.d_defaultInput.equals(otherWf.d_defaultInput)
				&& this.d_input.equals(otherWf.d_input)
				&& this.d_fUnitType==otherWf.d_fUnitType);
		}
	@Override
	public int hashCode()
		{
		return d_rampRecords.hashCode() + d_defaultInput.hashCode() + d_input.hashCode() + d_fUnitType;
		}

	/** Returns the list of (t, f) values in this ramp. */
	public List<Entry> getRecords()
		{
		return d_rampRecords;
		}

	/** Returns whether this ramp has no records. */
	public boolean isEmpty()
		{
		return d_rampRecords.isEmpty();
		}

	@Override
	public void takeDepSnapshot(DepList list)
		{
		// Only a signal input depends on another object, and the link is weak.
		if(this.d_input instanceof SignalInput)
			{
			SignalInput i = (SignalInput)d_input;
			list.add(DLink.WEAK, i.input.getAttachedSource());
			}
		}
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T deploy, Set<T> invalidReplacePts)
		{
		// Only called when the input is a signal, matching the dependency taken in
		// takeDepSnapshot.
		assert(d_input instanceof SignalInput);
		IDoubleOutPin i = ((SignalInput)d_input).input;
		// type filter and drop sources without a replacement pin
		Util.keepIfNullOr(invalidReplacePts, ISignalSource.class);
		for(Iterator<?> it = invalidReplacePts.iterator(); it.hasNext(); )
			{
			ISignalSource proposedVal = (ISignalSource)it.next();
			// A null choice means removing the dependency and is kept; a source with no double
			// output pin cannot replace the input and is dropped.
			if(proposedVal!=null && getReplacementPin(i, proposedVal)==null)
				it.remove();
			}
		}

	/** Given an old dVar, find the IDoubleOutPin in that signal source to replace it, falling back to the first double pin if none is named the same. */
	private IDoubleOutPin getReplacementPin(IDoubleOutPin oldDVar, ISignalSource replaceBy)
		{
		IDoubleOutPin firstDPin = null;
		// A pin with the same name wins over an earlier first double pin, and null comes back only
		// when the source has no double pins.
		for(IOutPin dv : replaceBy.getOutputPins())
			if(dv instanceof IDoubleOutPin)
				{
				if(firstDPin==null)
					firstDPin = (IDoubleOutPin)dv;
				if(dv.getName().equals(oldDVar.getName()))
					return (IDoubleOutPin)dv;
				}
		return firstDPin;
		}
	@Override
	public Task taskReplaceDep(IPyroObject deletedObj, IPyroObject proposedReplacement)
		{
		assert(proposedReplacement==null || proposedReplacement instanceof ISignalSource) && this.d_input instanceof SignalInput;
		SignalInput oldInput = (SignalInput)d_input;
		ISignalSource newSigSource = (ISignalSource)proposedReplacement;
		// When the source is deleted with no replacement, the ramp falls back to its default
		// input.
		if(newSigSource==null)
			return new ReplaceInputTask(getDefaultInput());
		IDoubleOutPin newDVar = getReplacementPin(oldInput.input, newSigSource);
		assert(newDVar!=null);
		SignalInput newInput = new SignalInput(newDVar);
		return new ReplaceInputTask(newInput);
		}
	@Override
	public Task taskUpdateDep(IPyroObject deletedObj, Collection<Object> toRemove)
		{
		return EmptyTask.INSTANCE;
		}

	/** A single entry in the ramp. */
	public static class Entry implements Serializable, Cloneable
		{
		static final long serialVersionUID = 1;

		public Entry(UnitDouble tt, UnitDouble ff)
			{
			this.t = tt;
			this.f = ff;
			}

		@Override
		public Object clone()
			{
			return new Entry(this.t, this.f);
			}

		@Override
		public boolean equals(Object o2)
			{
			if(!(o2 instanceof Entry)) return false;
			Entry e2 = (Entry)o2;
			return this.t.equals(e2.t) && this.f.equals(e2.f);
			}

		@Override
		public int hashCode()
			{
			return this.t.hashCode() + this.f.hashCode();
			}

		public final UnitDouble t;
		public final UnitDouble f;
		}

	private List<Entry> d_rampRecords;
	private final IRampInput d_defaultInput;
	private IRampInput d_input;
	private final int d_fUnitType;
	}
