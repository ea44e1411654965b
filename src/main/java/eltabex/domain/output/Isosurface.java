package eltabex.domain.output;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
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
import eltabex.domain.tasks.AReplaceRefTask;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Holds data for an FDS isosurface.
 */
public class Isosurface extends APyroObject implements IDirectDependent {
	private static final long serialVersionUID = 1L;

	/** Quantity used for isosurface contours. */
	private IQuantity d_measurement;
	
	/** Contour values for the isosurface. */
	private List<UnitDouble> d_contours;
	
	/** The resulting velocity's sign at the domain's boundary. */
	private VelocitySign d_velocitySign;
	
	/**
	 * Instantiates a new isosurface.
	 *
	 * @param quant the measurement
	 * @param contours the contours to plot
	 */
	public Isosurface(IQuantity quant, UnitDouble... contours) {
		this(quant, Arrays.asList(contours));
	}
	
	/**
	 * Instantiates a new isosurface.
	 *
	 * @param msr the measurement
	 * @param contours the contours to plot
	 */
	public Isosurface(IQuantity msr, List<UnitDouble> contours) {
		d_measurement = msr;
		// The list is stored as given, not copied. From the varargs constructor it is a fixed-size
		// Arrays.asList view.
		d_contours = contours;
		d_velocitySign = VelocitySign.ALWAYS_POSITIVE;
	}
	
	/**
	 * Sets the quantity to get isosurfaces of. 
	 *
	 * @param qtyNode the new quantity
	 */
	public void setQuantity(IQuantity qtyNode) {
		d_measurement = qtyNode;
		changedEvt();
	}
	
	/**
	 * Gets the quantity to get isosurfaces of.
	 *
	 * @return the quantity
	 */
	public IQuantity getQuantity() {
		return d_measurement;
	}
	
	/**
	 * Sets the contours to plot.
	 *
	 * @param contours the contours to set
	 */
	public void setContours(List<UnitDouble> contours) {
		d_contours = contours;
		changedEvt();
	}
	
	/**
	 * Gets the contours to plot.
	 *
	 * @return the contours
	 */
	public List<UnitDouble> getContours() {
		// This returns the stored list itself, so changes made through it bypass changedEvt.
		return d_contours;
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

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		
		if (obj instanceof Isosurface) {
			Isosurface i = (Isosurface) obj;
			// Unlike AMeasurementSet, equality here also compares the velocity sign. isEquiv
			// repeats the same test.
			return d_measurement.equals(i.d_measurement) && d_contours.equals(i.d_contours) && theUtil.equal(d_velocitySign, i.d_velocitySign);
		}
		return false;
	}

	@Override
	public boolean isEquiv(Object o) {
		if (o == this)
			return true;
		
		if (o instanceof Isosurface) {
			Isosurface i = (Isosurface) o;
			return d_measurement.equals(i.d_measurement) && d_contours.equals(i.d_contours) && theUtil.equal(d_velocitySign, i.d_velocitySign);
		}
		return false;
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
		// Streams without this field leave it null, so it is reset to ALWAYS_POSITIVE.
		if (d_velocitySign == null)
			d_velocitySign = VelocitySign.ALWAYS_POSITIVE;
	}

	@Override
	public void takeDepSnapshot(DepList list) {
		// The quantity is a strong dependency.
		QuantityUtil.takeDepSnapshot(list, DLink.STRONG, getQuantity());
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T removed, Set<T> toRemove) {
		new QuantReplacer().removeInvalidReplacements(removed, toRemove, getQuantity());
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
		protected boolean canReplaceQuant(IQuantity oldQuant, IQuantity newQuant) {
			// 32 is the output type code used for isosurface quantities
			return oldQuant.get().unitType == newQuant.get().unitType && QuantityUtil.canOutputAll(newQuant.get(), 32);
		}

		@Override
		protected Task taskReplaceQuant(IQuantity oldQuant, IQuantity newQuant) {
			assert newQuant != null;
			return new AReplaceRefTask<IQuantity>(oldQuant, newQuant) {
				@Override
				protected void set(IQuantity t) {
					// This goes through setQuantity so that the replacement fires changedEvt.
					setQuantity(t);
				}
			};
		}
	}
	
	@Override
	public Task taskReplaceDep(IPyroObject removed, IPyroObject replacement) {
		return new QuantReplacer().taskReplaceDep(removed, replacement, getQuantity());
	}

	@Override
	public Task taskUpdateDep(IPyroObject updated, Collection<Object> updateTypes) {
		return EmptyTask.INSTANCE;
	}
}
