package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

import thunderheadeng.util.Task;

/**
 * Manages and stores BNDFRecords, keyed by quantity.  At most one record is
 * kept per quantity.
 */
public class BNDFList extends APyroDomainManager<String,BNDFRecord> implements Serializable {
	/**
	 * Class serial UID, base version.
	 */
	static final long serialVersionUID = 1;
	/**
	 * Records keyed by their quantity.
	 */
	private Hashtable<String, BNDFRecord> d_bndfs = new Hashtable<String, BNDFRecord>();
	/**
	 * Is this list of boundary outputs actually output to a file?
	 */
	protected boolean d_bOutputEnabled = true;
	/**
	 * Create a new, empty <code>BNDFList</code> object with boundary
	 * output enabled.
	 */
	public BNDFList() {
		super();
	}
	/**
	 * Create a new, empty <code>BNDFList</code> object.
	 *
	 * @param enabled
	 * Indicates whether the new boundary output collection is enabled/disabled.
	 */
	public BNDFList(final boolean enabled) {
		super();
		d_bOutputEnabled = enabled;
	}
	/**
	 * Get a <code>PyroCollection</code> version of the receiver.
	 *
	 * @return a newly created collection containing entries from the receiver.
	 */
	public Collection<? extends BNDFRecord> toCollection() {
		return new PyroCollection<BNDFRecord>(this);
	}
	/**
	 * Is this set of boundary outputs output?
	 *
	 * @return true or false.
	 */
	public boolean isOutputEnabled() {
		return d_bOutputEnabled;
	}
	/**
	 * Set whether the boundary outputs should be printed at all.
	 *
	 * @param enable is the set of boundary outputs output?
	 */
	public void setOutputEnabled(final boolean enable) {
		d_bOutputEnabled = enable;
		//fire a general domain event for the whole collection
		fireDomainEvent(new PyroDomainEvent(this.toCollection(), BNDFRecord.class, 5));
	}
	/**
	 * @return true if <code>bndf</code> was added to the manager, false
	 * otherwise.
	 *
	 * @param bndf Element to add to the domain.
	 */
	protected boolean add(final BNDFRecord bndf) {
		//disallow two QOI's to be in the same list
		if(d_bndfs.containsKey(bndf.getQuantity())) {
			return false;
		}

		//add to the base class
		super.add(bndf);
		//add the thing to our hashtable
		d_bndfs.put(bndf.getQuantity(), bndf);

		//fire an event to notify any listeners
		fireDomainEvent(new PyroDomainEvent(this, bndf, BNDFRecord.class, 3));

		return true;
	}
	/**
	 * @return the given element if the domain has one suitably equal to
	 * <code>bndf</code>, otherwise null.
	 *
	 * @param k quantity to get a BNDFRecord for
	 */
	public BNDFRecord get(final String k) {
		return d_bndfs.get(k);
	}
	/**
	 * Remove <code>bndf</code> from the domain if has one attached.
	 *
	 * @return true of <code>bndf</code> was removed, false if it wasn't.
	 *
	 * @param bndf Element to remove from the domain.
	 */
	protected boolean remove(final BNDFRecord bndf) {
		//a bnd record is going away; deep destroy the matching record
		//get the old matching record
		BNDFRecord old = get(bndf.getQuantity());
		if (old != null) {
			//yes, there is an old record, so kill it hard
			old.destroy();
		}

		//call the base class remove
		super.remove(bndf);

		//now remove it from our hashtable
		boolean removed = d_bndfs.remove(bndf.getQuantity()) != null;

		//fire an event to notify any listeners
		fireDomainEvent(new PyroDomainEvent(this, bndf, BNDFRecord.class, 4));

		return removed;
	}
	/**
	 * Get all of the elements in the receiver.
	 *
	 * @return array of the data-type elements in the receiver.
	 */
	public BNDFRecord[] toArray() {
		return d_bndfs.values().toArray(new BNDFRecord[d_bndfs.size()]);
	}
	/**
	 * Put the elements of the receiver into the given array, or into a new
	 * array if the given one is too small.
	 *
	 * @param array an array to fill in-place if it is large enough.
	 */
	public BNDFRecord[] toArray(final BNDFRecord[] array){
		return d_bndfs.values().toArray(array);
	}
	/**
	 * Generate a brand spankin' new BNDFList using params pulled from the legacy
	 * <code>legacy</code> object.
	 *
	 * @return The newly created <code>BNDFList</code>.
	 *
	 * @param legacy
	 * <code>eltabex.legacy_2006_2.legacy.BNDFList</code> to pull information from.
	 */
	public static BNDFList fromLegacy(final eltabex.legacy_2006_2.legacy.BNDFList legacy) {
		//create a new instance
		BNDFList result = new BNDFList();
		//take values in the old struct and add them to the new one
		for (BNDFRecord r : (Collection<BNDFRecord>) legacy.values()) {
			// Legacy records whose quantity is already present are silently dropped.
			result.add(r);
		}
		//transfer settings for the receiver
		result.setOutputEnabled(legacy.isOutputEnabled());
		//return the newley minted bndf list
		return result;
	}
	/**
	 * @return true if an element is suitably equal to obj is a member of
	 * <code>this</code>, false otherwise.
	 *
	 * @param obj to check membership
	 */
	public boolean contains(final String obj) {
		return d_bndfs.containsKey(obj);
	}
	/**
	 * @return An iterator over the discrete values in the domain.
	 */
	public Iterator<BNDFRecord> iterator() {
		// Iteration order follows the hashtable, not insertion order.
		return d_bndfs.values().iterator();
	}
	/**
	 * @return the number of elements in the domain.
	 */
	public int size() {
		return d_bndfs.size();
	}
	//+++++++++++++++++++++++++++++++++++
	//APyroManager methods
	//+++++++++++++++++++++++++++++++++++

	public Class<BNDFRecord> getVClass() {
		return BNDFRecord.class;
	}

	public Class<String> getKClass() {
		return String.class;
	}

	public BNDFRecord get(final BNDFRecord obj) {
		// Lookup is by quantity, so this can return a different record instance that has the same
		// quantity.
		return d_bndfs.get(obj.getQuantity());
	}

	public String describeObject(final BNDFRecord obj) {
		return obj.getQuantity();
	}

	//+++++++++++++++++++++++++++++++++++
	//Task methods
	//+++++++++++++++++++++++++++++++++++

	public Task taskAdd(final BNDFRecord data) {
		return taskAddAll(new VectorFromArray<BNDFRecord>(data));
	}

	public Task taskAddAll(final Collection<? extends BNDFRecord> data) {
		// The undoable task calls this list's own add and remove, so the duplicate-quantity rule
		// and the destroy-on-remove behaviour also apply during undo and redo.
		return new APyroManAddTask<String,BNDFRecord>(this,data) {
			public boolean add(final BNDFRecord r) { return BNDFList.this.add(r); }
			public boolean remove(final BNDFRecord r) { return BNDFList.this.remove(r); }
		};
	}

	public Task taskRemove(final BNDFRecord added, final BNDFRecord removed) {
		return taskRemoveAll(new VectorFromArray<BNDFRecord>(added),new VectorFromArray<BNDFRecord>(removed));
	}

	public Task taskRemoveAll(final List<BNDFRecord> added, final List<BNDFRecord> removed) {
		return new APyroManReplaceTask<String,BNDFRecord>(this,added,removed) {
			public boolean add(final BNDFRecord r) { return BNDFList.this.add(r); }
			public boolean remove(final BNDFRecord r) { return BNDFList.this.remove(r); }
		};
	}

	public boolean canMakeUnique(final BNDFRecord data) {
		//BNDF records cannot be made unique
		return false;
	}

	/**
	 * This returns null because canMakeUnique is always false, and callers are expected to check
	 * it first.
	 */
	public Task taskMakeUnique(final BNDFRecord data) {
		return null;
	}

	/**
	 * Is the render-setting list empty?
	 *
	 * @return is the manager empty.
	 */
	public boolean isEmpty() {
		//call the underlying map
		return d_bndfs.isEmpty();
	}
}
