package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import eltabex.legacy_2006_2.events.PyroDomainEvent;

import thunderheadeng.util.Task;

/**
 * Base of the lists of a 2006.2 model that keep their records in order, each under a key (its
 * name, for most); a record whose key is taken is not added.
 */
public abstract class ARecordList<V extends Serializable> extends APyroDomainManager<String, V>
{
	private static final long serialVersionUID = 1L;

	private final List<V> d_records;
	private final Class<V> d_class;

	protected ARecordList(Class<V> recordClass)
	{
		this(recordClass, new ArrayList<>());
	}

	/** @param records the list the records are kept in */
	protected ARecordList(Class<V> recordClass, List<V> records)
	{
		d_class = recordClass;
		d_records = records;
	}

	/** @return the key of a record */
	protected abstract String keyOf(V record);

	@Override
	protected boolean add(V record)
	{
		// A taken key is refused with false and no event. Because get never matches a null key, a
		// record whose key is null is always added.
		if (contains(keyOf(record)))
			return false;
		super.add(record);
		d_records.add(record);
		// The event is fired only once the record is both in the list and in its models.
		fireDomainEvent(new PyroDomainEvent(this, record, d_class, 3));
		return true;
	}

	@Override
	protected boolean remove(V record)
	{
		// The record is matched by equals, not by key. A record that is absent fires no event.
		if (!d_records.remove(record))
			return false;
		super.remove(record);
		fireDomainEvent(new PyroDomainEvent(this, record, d_class, 4));
		return true;
	}

	@Override
	public Collection<? extends V> toCollection()
	{
		return new PyroCollection<>(this);
	}

	@Override
	public V get(String key)
	{
		// The scan is linear and in list order, so the first record with the key wins.
		for (V r : d_records) {
			if (key != null && key.equals(keyOf(r)))
				return r;
		}
		return null;
	}

	@Override
	public V get(V record)
	{
		return get(keyOf(record));
	}

	@Override
	public boolean contains(String key)
	{
		return get(key) != null;
	}

	/** @return the position of the record in the list, -1 if it is not in it */
	public int indexOf(V record)
	{
		for (int i = 0; i < d_records.size(); i++) {
			// Matching is by identity, not equals, so an equal copy of a listed record gives -1.
			if (d_records.get(i) == record)
				return i;
		}
		return -1;
	}

	@Override
	public int size()
	{
		return d_records.size();
	}

	@Override
	@SuppressWarnings("unchecked")
	public V[] toArray()
	{
		// The array is created from the record class, so callers receive a real V[] rather than an
		// Object[].
		return d_records.toArray((V[]) Array.newInstance(d_class, d_records.size()));
	}

	@Override
	public V[] toArray(V[] array)
	{
		return d_records.toArray(array);
	}

	@Override
	public Iterator<V> iterator()
	{
		// Iteration runs over a copy, so records can be added or removed while iterating.
		return new ArrayList<>(d_records).iterator();
	}

	@Override
	public Class<V> getVClass()
	{
		return d_class;
	}

	@Override
	public Class<String> getKClass()
	{
		return String.class;
	}

	@Override
	public String describeObject(V record)
	{
		return keyOf(record);
	}

	@Override
	public boolean canMakeUnique(V record)
	{
		// No record can be renamed here. A subclass that can rename overrides both this and
		// taskMakeUnique.
		return false;
	}

	@Override
	public Task taskMakeUnique(V record)
	{
		return null;
	}

	public Task taskAdd(V record)
	{
		// List.of refuses null, so passing a null record throws here.
		return taskAddAll(List.of(record));
	}

	@Override
	public Task taskAddAll(Collection<? extends V> records)
	{
		return new APyroManAddTask<String, V>(this, records) {
			@Override
			public boolean add(V r)
			{
				return ARecordList.this.add(r);
			}

			@Override
			public boolean remove(V r)
			{
				return ARecordList.this.remove(r);
			}
		};
	}

	/** @return the task that puts {@code added} in the place of {@code removed} */
	public Task taskRemove(V removed, V added)
	{
		// List.of refuses null, so both records must be non-null.
		return taskRemoveAll(List.of(removed), List.of(added));
	}

	@Override
	public Task taskRemoveAll(List<V> removed, List<V> added)
	{
		return new APyroManReplaceTask<String, V>(this, removed, added) {
			@Override
			public boolean add(V r)
			{
				return ARecordList.this.add(r);
			}

			@Override
			public boolean remove(V r)
			{
				return ARecordList.this.remove(r);
			}
		};
	}
}
