package eltabex.domain.output;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * Represents a group of measurements (such as velocity and pressure).
 */
public abstract class AMeasurementSet extends APyroObject implements IDirectDependent {

	/** Serialization version. */
	static final long serialVersionUID = 1L;
	
	/** The measured quantities (and possibly post-processing routines). */
	private final Set<IQuantity> d_measurements = new LinkedHashSet<>();
	
	/** The resulting velocity's sign at the domain's boundary. */
	private VelocitySign d_velocitySign;
	
	/**
	 * Instantiates a new AMeasurementSet.
	 *
	 * @param quants the measurements to perform 
	 */
	public AMeasurementSet(IQuantity... quants) {
		// setQuantities fires changedEvt while the object is still being built, before the
		// velocity sign on the next line is assigned.
		setQuantities(quants);
		d_velocitySign = VelocitySign.ALWAYS_POSITIVE;
	}
	
	/**
	 * Gets the resulting velocity's sign at the domain's boundary.
	 *
	 * @return the resulting velocity's sign at the domain's boundary
	 */
	public VelocitySign getVelocitySign() {
		return d_velocitySign;
		
	}
	
	/**
	 * Sets the resulting velocity's sign at the domain's boundary.
	 *
	 * @param sign the resulting velocity's sign at the domain's boundary
	 */
	public void setVelocitySign(VelocitySign sign) {
		d_velocitySign = sign;
		changedEvt();
	}
	
	/**
	 * Called when the object is being deserialized.
	 *
	 * @param stream stream from which the object is deserialized
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws ClassNotFoundException the class not found exception
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// Streams written without this field leave it null, so it falls back to ALWAYS_POSITIVE
		// and getVelocitySign never returns null after loading.
		if (d_velocitySign == null)
			d_velocitySign = VelocitySign.ALWAYS_POSITIVE;
		
	}
	
	/**
	 * Gets the output type.
	 *
	 * @return the output type
	 */
	public abstract int getOutputType();
	
	@Override
	public boolean equals(Object obj) {
		// Equality compares only the measured quantities. Two sets that differ only in velocity
		// sign or subclass fields compare equal, and isEquiv inherits this.
		if (!(obj instanceof AMeasurementSet))
			return false;
		return ((AMeasurementSet) obj).d_measurements.equals(d_measurements);
	}
	
	@Override
	public boolean isEquiv(Object o) {
		return equals(o);
	}
	
	/**
	 * Sets the quantities.
	 *
	 * @param quants the new quants
	 */
	public void setQuantities(IQuantity... quants) {
		setQuantities(Arrays.asList(quants));
	}
	
	/**
	 * Sets the quantities.
	 *
	 * @param c the new quants
	 */
	public void setQuantities(Collection<IQuantity> c) {
		// This replaces the whole set. Duplicates in the input collapse, and the LinkedHashSet
		// keeps first-insertion order.
		d_measurements.clear();
		d_measurements.addAll(c);
		changedEvt();
	}
	
	/**
	 * Gets the quantities.
	 *
	 * @return the quantities
	 */
	public Set<IQuantity> getQuantities() {
		// This is a read-only view backed by the live set, so later changes show through it.
		return Collections.unmodifiableSet(d_measurements);
	}

	/**
	 * Checks if is enabled.
	 *
	 * @return true, if is enabled
	 */
	@Override
	public boolean isEnabled() {
		// A set with no quantities counts as disabled.
		return !d_measurements.isEmpty();
	}
	
	@Override
	public void takeDepSnapshot(DepList list) {
		// Quantities are registered as weak links here, whereas single-quantity objects such as
		// Isosurface use strong links.
		QuantityUtil.takeDepSnapshot(list, DLink.WEAK, d_measurements);
	}
	
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T removed, Set<T> toRemove) {
		new QuantReplacer().removeInvalidReplacements(removed, toRemove, d_measurements);
	}
	
	@Override
	public Task taskReplaceDep(IPyroObject removed, IPyroObject replacement) {
		return new QuantReplacer().taskReplaceDep(removed, replacement, d_measurements);
	}
	
	@Override
	public Task taskUpdateDep(IPyroObject updated, Collection<Object> updateTypes) {
		return EmptyTask.INSTANCE;
	}
	
	/**
	 * Replaces quantity references.
	 */
	private class QuantReplacer extends QuantityReplacer {

		/**
		 * Instantiates the QuantityReplacer for the task.
		 */
		public QuantReplacer() {
			super((PyroMod) getDomain());
		}

		@Override
		protected boolean canReplaceQuant(IQuantity oldMsr, IQuantity newMsr) {
			// A replacement is allowed only if the new quantity can be output under this set's
			// output type code.
			return QuantityUtil.canOutputAll(newMsr.get(), getOutputType());
		}
		
		@Override
		protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr) {
			return new AUndoableTask() {
				// Records whether run actually inserted newMsr. Undo then removes it only when run
				// added it, not when it was already in the set.
				boolean d_added;
				
				@Override
				public void undo() {
					if (d_added)
						d_measurements.remove(newMsr);
					// oldMsr is re-added at the end of the LinkedHashSet, so iteration order after
					// undo can differ from before run.
					d_measurements.add(oldMsr);
					changedEvt();
				}
				
				@Override
				public void run() {
					d_measurements.remove(oldMsr);
					// A null newMsr just drops the old quantity.
					if (newMsr != null)
						d_added = d_measurements.add(newMsr);
					changedEvt();
				}
			};
		}
	}
}
