/*
 * Holds one wall-profile record as three plain fields, each setter announcing the change through
 * changedEvt without comparing old and new values. Its only dependencies are the objects its
 * quantity is bound to; replacing one of them goes through a QuantReplacer, which works out the
 * new quantity and writes it back with setQuantity.
 */
package eltabex.domain.output;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;

import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * A profile of a solid-phase quantity through a wall (FDS PROF): the point on the wall, the
 * orientation of the face (IOR) and the quantity.
 */
public class ProfRec extends NamedPyroObject implements IDirectDependent {
	static final long serialVersionUID = 1L;

	private int d_ior;
	private IQuantity d_quantity;
	private UnitPoint3D d_location;

	public ProfRec(String name, int ior, IQuantity quantity, UnitPoint3D location) {
		super(name);
		d_ior = ior;
		d_quantity = quantity;
		d_location = location;
	}

	/** The face orientation: +-1, +-2, +-3 for +-x, +-y, +-z. */
	public int getIOR() {
		return d_ior;
	}

	public void setIOR(int ior) {
		d_ior = ior;
		changedEvt();
	}

	public IQuantity getQuantity() {
		return d_quantity;
	}

	public void setQuantity(IQuantity quantity) {
		d_quantity = quantity;
		changedEvt();
	}

	public UnitPoint3D getLocation() {
		return d_location;
	}

	public void setLocation(UnitPoint3D location) {
		d_location = location;
		changedEvt();
	}

	/**
	 * Equal when the inherited check passes and the ior, quantity and location all match.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof ProfRec))
			return false;
		ProfRec p = (ProfRec) o;
		return super.equals(o) && d_ior == p.d_ior && theUtil.equal(d_quantity, p.d_quantity) && theUtil.equal(d_location, p.d_location);
	}

	/**
	 * Records the objects the quantity is bound to as strong links; a quantity bound to no objects
	 * adds nothing, so the record then has no dependencies.
	 */
	@Override
	public void takeDepSnapshot(DepList list) {
		QuantityUtil.takeDepSnapshot(list, DLink.STRONG, d_quantity);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T dep, Set<T> replacements) {
		new QuantReplacer().removeInvalidReplacements(dep, replacements, d_quantity);
	}

	/**
	 * A fresh QuantReplacer is built on each call, so it gets the domain the record belongs to at
	 * that moment.
	 */
	@Override
	public Task taskReplaceDep(IPyroObject dep, IPyroObject repl) {
		return new QuantReplacer().taskReplaceDep(dep, repl, d_quantity);
	}

	/**
	 * Changes inside a dependency leave the record's fields as they are, so there is nothing to
	 * do.
	 */
	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		return EmptyTask.INSTANCE;
	}

	/**
	 * Adapts QuantityReplacer to this record: the task it returns writes the quantity through
	 * setQuantity, so each write fires changedEvt like any other edit.
	 */
	private class QuantReplacer extends QuantityReplacer {
		QuantReplacer() {
			super(getDomain());
		}

		@Override
		protected Task taskReplaceQuant(IQuantity from, IQuantity to) {
			return new AReplaceRefTask<IQuantity>(from, to) {
				@Override
				protected void set(IQuantity q) {
					setQuantity(q);
				}
			};
		}
	}
}
