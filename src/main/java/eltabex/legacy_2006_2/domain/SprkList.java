package eltabex.legacy_2006_2.domain;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JList;

import eltabex.io.IOUtil;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.events.PyroDomainEvent;

import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Stores and deals with the Sprinkler data entered
 * through the various electronic interfaces.
 */
public class SprkList extends APyroDomainManager<String, SprkRecord>
	implements Serializable, Cloneable, IPyroManager<String, SprkRecord> {
	
	static final long serialVersionUID = 1L;

	/** Stores a list of sprinkler records with whatever state they are in. */
	private Vector<SprkRecord> d_sprkList = new Vector<SprkRecord>();
	
	@Override
	public Collection<? extends SprkRecord> toCollection() {
		return new PyroCollection<SprkRecord>(this);
	}
	
	@Override
	public Object clone() {
		// Builds a fresh list of cloned records. Listeners and domains are not carried over from
		// this list.
		SprkList out = new SprkList();
		for (int i = 0; i < d_sprkList.size(); i++) {
			SprkRecord rec = (SprkRecord)d_sprkList.elementAt(i);
			out.d_sprkList.add((SprkRecord)rec.clone());
		}
		return out;
	}
	
	/**
	 * Returns a reference to the SprkRecord stored in the List.
	 * @param index - indicates the index of SprkRecord that should be returned.
	 * @return A reference to the SprkRecord at the index specified.
	 */
	public SprkRecord get(int index)	{
		return d_sprkList.elementAt(index);
	}
	
	/**
	 * Returns a reference to the SprkRecord stored in the List with the specified label.
	 * @param key - the label of the SprkRecord that should be returned.
	 * @return A reference to the SprkRecord with that label, or null if there is none.
	 */
	@Override
	public SprkRecord get(String key) {
		// Linear search by exact, case-sensitive label. Returns the first match, or null.
		for (int i = 0; i < d_sprkList.size(); i++) {
			SprkRecord spk = d_sprkList.get(i);
			if (spk.getLabel().equals(key))
				return spk;
		}
		return null;
	}
	
	@Override
	public boolean contains(String key) {
		for (int i = 0; i < d_sprkList.size(); i++) {
			SprkRecord spk = d_sprkList.get(i);
			if (spk.getLabel().equals(key))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the size of the sprinkler list.
	 * @return The size of the sprinkler list.
	 */
	@Override
	public int size()	{
		return d_sprkList.size();
	}
	
	@Override
	public SprkRecord[] toArray() {
		// The cast is redundant, because toArray with a typed array already returns SprkRecord[].
		return (SprkRecord[])d_sprkList.toArray(new SprkRecord[d_sprkList.size()]);
	}
	
	/**
	 * Append the specified SprkRecord to the end of the list,
	 * unless a record with the same label is already present.
	 * @param sprkObject - The record to be appended to the list.
	 * @return false if a record with the same label already exists, otherwise the result of adding it.
	 */
	@Override
	protected boolean add(SprkRecord sprkObject)	{
		// Labels are unique within the list, so a duplicate is rejected before any state changes
		// or events are fired.
		if (get(sprkObject.getLabel()) != null) {
			return false;
		}
		// Registers the record with the base manager before storing it locally and firing the add
		// event (type 3).
		super.add(sprkObject);
		boolean out = d_sprkList.add(sprkObject);
		fireDomainEvent(new PyroDomainEvent(this, sprkObject, SprkRecord.class, 3));
		return out;
	}
	/**
	 * add all the sprinklers
	 * @return if successful
	 */
	private boolean addAll(Collection<? extends SprkRecord> spks) {
		// Pausing makes the per-record events go out as one batch. The result is false if any
		// record was rejected, but the rest are still added.
		pauseUpdates();
		boolean out = true;
		for (SprkRecord spk : spks) {
			boolean s = add(spk);
			if (!s)
				out = false;
		}
		resumeUpdates();
		return out;
	}
	
	/** 
	 * Returns a JList holding the labels of all sprinklers.
	 */
	public JList getAllLabels()	{
		JList sprkNames;
		Vector<String> nameList = new Vector<String>();
		
		// An empty list gives a JList with no items, built without a model vector.
		if (size() == 0)	{
			sprkNames = new JList(); //empty JList
		}	else	{
			for (int loop = 0; loop < size(); loop ++)
				nameList.add(get(loop).getLabel()); //add all the sprinkler names
			sprkNames = new JList(nameList);
		}
		
		return sprkNames;
	}
	/** 
	 * Returns a Vector holding the labels of all sprinklers.
	 */
	public Vector getAllNames()	{
		Vector<String> nameList = new Vector<String>();
		
		if (size() != 0)
		{
			for (int i = 0; i < size(); i++)
			{
				nameList.add(get(i).getLabel()); //add all the sprinkler names
			}
		}
		return nameList;
	}
	/**
	 * Removes the specified SprkRecord from the list.
	 * @param sprkObject - The record to be removed from the list.
	 * @return true if the SprkRecord was present in the list, otherwise false.
	 */
	@Override
	protected boolean remove(SprkRecord sprkObject)	{
		boolean result;
		
		// Removal uses equals on the Vector. The base manager is updated and event type 4 fires
		// even when the record was absent.
		result = d_sprkList.remove(sprkObject);
		super.remove(sprkObject);
		fireDomainEvent(new PyroDomainEvent(this, sprkObject, SprkRecord.class, 4));
		
		return result;
	}
	private boolean removeAll(Collection<? extends SprkRecord> spks) {
		pauseUpdates();
		boolean out = true;
		for (SprkRecord spk : spks) {
			boolean s = remove(spk);
			if (!s)
				out = false;
		}
		resumeUpdates();
		return out;
	}
	
	/**
	 * Returns true if this list contains no elements.
	 */
	@Override
	public boolean isEmpty() {
		return d_sprkList.isEmpty();
	}
	/**
	 * Returns the array of sprinklers
	 */
	@Override
	public SprkRecord[] toArray(SprkRecord objs[]) {
		return d_sprkList.toArray((SprkRecord[])objs);
	}
	@Override
	public Iterator<SprkRecord> iterator() {
		return d_sprkList.iterator();
	}
	@Override
	public Class<SprkRecord> getVClass() {
		return SprkRecord.class;
	}
	@Override
	public Class<String> getKClass() {
		return String.class;
	}
	@Override
	public boolean canMakeUnique(SprkRecord object) {
		return true;
	}
	@Override
	public Task taskMakeUnique(SprkRecord record) {
		return new AMakeUniqueNameTask<SprkRecord>(getDomains(), record) {
			@Override
			protected Task taskMakeUnique(SprkRecord t) {
				return t.taskSetName(APyroDomainManager.getUniqueName(SprkList.this, t.getLabel()));
			}
		};
	}
	public static String[] getAvailable(PyroMod mod) {
		
		// Lists files in the database directory whose names end in "spk" and strips everything
		// from the last dot, e.g. "a.spk" gives "a". A name such as "xspk" that has no dot would
		// make substring throw.
		List<String> files = IOUtil.listFilenames(mod.getDBDir(), new FilenameFilter() {
			@Override
			public boolean accept(File file, String str) {
				return str.endsWith("spk");
			}
		});
		for (int i = 0; i < files.size(); i++) {
			files.set(i, files.get(i).substring(0, files.get(i).lastIndexOf('.')));
		}
		return (String[])theUtil.toArray(files, String.class);
	}
	@Override
	public String describeObject(SprkRecord spk) {
		return spk.getLabel();
	}
	@Override
	public SprkRecord get(SprkRecord spk) {
		return get(spk.getLabel());
	}
	@Override
	public Task taskAddAll(Collection<? extends SprkRecord> recs) {
		return new APyroManAddTask<String, SprkRecord>(this, recs) {
			@Override
			public boolean add(SprkRecord t) {
				return SprkList.this.add(t);
			}
			@Override
			public boolean remove(SprkRecord t) {
				return SprkList.this.remove(t);
			}
		};
	}
	@Override
	public Task taskRemoveAll(List<SprkRecord> recs, List<SprkRecord> recs1) {
		return new APyroManReplaceTask<String, SprkRecord>(this, recs, recs1) {
			@Override
			public boolean add(SprkRecord t) {
				return SprkList.this.add(t);
			}
			@Override
			public boolean remove(SprkRecord t) {
				return SprkList.this.remove(t);
			}
		};
	}
	public Task taskClear() {
		return new APyroManClearTask<String, SprkRecord>(this) {
			@Override
			public void addAll(Collection<SprkRecord> recs) {
				// Clear is undone by re-adding the records through the batched addAll.
				SprkList.this.addAll(recs);
			}
			@Override
			public void removeAll(Collection<SprkRecord> recs) {
				SprkList.this.removeAll(recs);
			}
		};
	}
}
