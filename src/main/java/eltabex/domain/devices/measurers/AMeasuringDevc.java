/*
 * Forms the shared base for devices that measure exactly one quantity and publish it through one
 * MeasureOutInfo, which also carries the alarm output. Each device also has a logic input pin used
 * to freeze it. The quantity can change in two ways, setQuantity or a QuantReplacer task. Both
 * fire changedEvt, but only setQuantity passes a new unit to dependent double input pins.
 * Deserialization upgrades older streams, which stored a bare QuantOutPin, and points the output
 * info back at the restored device. clone gives the copy its own output info and freeze pin tied
 * to the copy.
 */
package eltabex.domain.devices.measurers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

public abstract class AMeasuringDevc extends ASourceDevice
		implements IDirectDependent, IMeasurer {
	static final long serialVersionUID = 1L;
	/**
	 * Declared as Object because older serialized data holds a QuantOutPin here. After
	 * construction or readObject it always holds a MeasureOutInfo, which getMsrInfo casts to.
	 */
	private Object d_outPin;
	private IQuantity d_measurement;
	private OneLogicInPin d_freezePin;
	/**
	 * Constructor.
	 * @param msrQuant the quantity to measure
	 */
	public AMeasuringDevc(final String name, final IQuantity msrQuant) {
		super(name);
		d_measurement = msrQuant;
		// The output info wraps a new QuantOutPin whose source is this device, and is labelled
		// with the localized ALARM name.
		d_outPin = createOutInfo(new QuantOutPin(this));
		d_freezePin = new OneLogicInPin(this);
	}

	/* (non-Javadoc)
	 * @see eltabex.domain.devices.measurers.IMeasurer#latches(eltabex.domain.signals.ILogicOutPin)
	 */
	@Override
	public boolean latches(final ILogicOutPin source) {
		// The source argument is not consulted; latching depends only on the output info.
		return getMsrInfo().latches();
	}

	private MeasureOutInfo createOutInfo(QuantOutPin pin) {
		return new MeasureOutInfo(this, true, pin, Intl.intl("ALARM"));
	}
	
	private void readObject(final ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		// Legacy upgrade: a bare pin read from an old stream is wrapped in a MeasureOutInfo, just
		// as the constructor would have built it.
		if (d_outPin instanceof QuantOutPin) {
			d_outPin = createOutInfo((QuantOutPin)d_outPin);
		}
		// Runs for both old and new streams, so the output info always refers to this restored
		// instance.
		getMsrInfo().legacySetSource(this);
		
		// Streams written without a freeze pin leave this field null after defaultReadObject, so a
		// new pin is created here.
		if (d_freezePin == null) {
			d_freezePin = new OneLogicInPin(this);
		}
	}

	/* (non-Javadoc)
	 * @see eltabex.domain.devices.measurers.IMeasurer#getFreezePin()
	 */
	@Override
	public OneLogicInPin getFreezePin() {
		return d_freezePin;
	}

	@Override
	public Object clone() {
		AMeasuringDevc result = (AMeasuringDevc)super.clone();
		
		// The output info and freeze pin are cloned against result, so the copy's pins refer to
		// the copy and not to this device.
		result.d_outPin = getMsrInfo().clone(result);
		result.d_freezePin = (OneLogicInPin)d_freezePin.clone(result);
		
		return result;
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) return true;
		
		if ( ! (obj instanceof AMeasuringDevc)) return false;
		AMeasuringDevc rhs = (AMeasuringDevc)obj;
		
		return 
			super.equals(rhs) 
			&& d_measurement.equals(rhs.d_measurement)
			&& d_outPin.equals(rhs.d_outPin)
			&& d_freezePin.equals(rhs.d_freezePin);
	}

	@Override
	public List<? extends IOutPin> getOutputPins() {
		ArrayList<IOutPin> result = new ArrayList<IOutPin>();
		// The output info fills the list, so whatever pins it holds, such as the value and alarm
		// outputs, become this device's output pins.
		getMsrInfo().getPins(result);
		return result;
	}

	/* (non-Javadoc)
	 * @see eltabex.domain.devices.measurers.IMeasurer#getNumMeasurements()
	 */
	@Override
	public int getNumMeasurements() {
		// Always exactly one measurement, which is why the index-taking overloads ignore their
		// index.
		return 1;
	}
	/**
	 * @return the quantity being measured
	 */
	public IQuantity getQuantity() {
		return d_measurement;
	}
	@Override
	public IQuantity getQuantity(final int quantIndex) {
		return getQuantity();
	}
	/**
	 * @param measurement the quantity to measure
	 */
	public void setQuantity(final IQuantity measurement, 
			@SuppressWarnings("rawtypes") final Unit replUnit) {
		assert measurement != null;
		// Setting an equal quantity does nothing: no dependent is updated and no change event
		// fires.
		if ( ! d_measurement.equals(measurement)) {
			// Without a domain there is no dependency graph to consult, so only the quantity is
			// stored.
			if (getDomain() != null) {
				// If any dependencies are unit setters, we need to change the unit we
				// pass on to them.
				Set<Dependency> deps = 
					((PyroMod)getDomain()).getDependencies(this).getDependents(this);
				// Every dependent whose source is a double input pin is told the new unit before
				// the quantity changes. Other dependents are left alone.
				for (Dependency dep : deps) {
					if (dep.source instanceof IDoubleInPin) {
						((IDoubleInPin)dep.source).updateInputUnit(replUnit);
					}
				}
			}
			
			d_measurement = measurement;
			changedEvt();
		}
	}
	public MeasureOutInfo getMsrInfo() {
		return (MeasureOutInfo)d_outPin;
	}
	@Override
	public MeasureOutInfo getMsrInfo(final int msrIndex) {
		return getMsrInfo();
	}
	@Override
	public void takeDepSnapshot(final DepList dependencies) {
		assert d_measurement != null;
		// The measured quantity is recorded as a strong dependency link of this device.
		QuantityUtil.takeDepSnapshot(dependencies, DLink.STRONG, d_measurement);
	}
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(
			final T newRef, Set<T> replacements) {
		// A new QuantReplacer is made for each call, so it uses the domain the device belongs to
		// at that moment.
		new QuantReplacer().removeInvalidReplacements(newRef, replacements, d_measurement);
	}
	@Override
	public Task taskReplaceDep(final IPyroObject oldRef, final IPyroObject newRef) {
		// The task returned by the replacer swaps d_measurement when it runs; see taskReplaceQuant
		// below.
		return new QuantReplacer().taskReplaceDep(oldRef, newRef, d_measurement);
	}
	
	@Override
	public Task taskUpdateDep(final IPyroObject depRef, 
			final Collection<Object> newRefs) {
		// Nothing to do
		return EmptyTask.INSTANCE;
	}
	
	// Older serialized devices stored the out pin as a bare QuantOutPin
	private static class QuantOutPin extends APyroObject implements IDoubleOutPin {
		/**
		 * Holds the device that owns the pin. getUnitType casts it back to AMeasuringDevc, which
		 * setSource and clone assert.
		 */
		@SkipDep private ISignalSource d_source;
		public QuantOutPin(final AMeasuringDevc parent) {
			d_source = parent;
		}
		private void readObject(final ObjectInputStream in)
				throws IOException, ClassNotFoundException {
			in.defaultReadObject();
		}
		@Override
		public ISignalSource getAttachedSource() {
			return d_source;
		}
		@Override
		public void setSource(final ISignalSource val) {
			assert val instanceof AMeasuringDevc;
			d_source = val;
		}
		@Override
		public String getName() {
			return Intl.intl("OUT");
		}
		@Override
		public void setName(final String val) {
			// Ignore
		}
		
		@Override
		public int getUnitType() {
			// Reads the unit type from the owning device's current quantity, so it follows
			// quantity changes without being updated.
			return ((AMeasuringDevc)d_source).d_measurement.get().unitType;
		}
		
		@Override
		public boolean equals(final Object obj) {
			if ( ! (obj instanceof QuantOutPin)) return false;
			QuantOutPin rhs = (QuantOutPin)obj;
			// Two pins are equal when their attached sources are equal, and hashCode below is
			// built from the same source so the two stay consistent.
			return getAttachedSource().equals(rhs.getAttachedSource());
		}
		@Override
		public Object clone(final ISignalSource newSource) {
			QuantOutPin result = (QuantOutPin)super.clone();
			assert newSource instanceof AMeasuringDevc;
			result.d_source = newSource;
			return result;
		}
		@Override
		public int hashCode() {
			return 160596815 + getAttachedSource().hashCode();
		}
		static final long serialVersionUID = 1L;
		@Override
		public boolean isEquiv(final Object obj) {
			return equals(obj);
		}
	}
	
	private class QuantReplacer extends QuantityReplacer {
		public QuantReplacer() {
			// Fixes the domain at construction; the cast assumes the device belongs to a PyroMod.
			super((PyroMod)AMeasuringDevc.this.getDomain());
		}
		@Override
		protected Task taskReplaceQuant(final IQuantity oldRef, final IQuantity newRef) {
			assert newRef != null;
			// Sets the field directly instead of calling setQuantity, so dependent input pins get
			// no unit update. It fires changedEvt itself.
			return new AReplaceRefTask<IQuantity>(oldRef, newRef) {
				@Override protected void set(final IQuantity val) {
					d_measurement = val;
					changedEvt();
				}
			};
		}
	}
}
