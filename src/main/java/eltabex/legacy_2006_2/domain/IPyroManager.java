package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import thunderheadeng.util.Task;

/**
 * A list of one kind of records of a 2006.2 model, keyed by {@code K} (usually the name); changes
 * are made by tasks, so they can be undone.
 */
public interface IPyroManager<K, V extends Serializable> extends Iterable<V>
{
	Collection<? extends V> toCollection();

	/**
	 * Looks a record up by key; get(V) uses the key of a record instead.
	 */
	V get(K key);

	/** @return the record of the list with the key of the given one */
	V get(V record);

	boolean contains(K key);

	int size();

	boolean isEmpty();

	V[] toArray();

	V[] toArray(V[] array);

	Class<V> getVClass();

	Class<K> getKClass();

	String describeObject(V record);

	/**
	 * Whether taskMakeUnique can give the record a key that no other record of the list has.
	 */
	boolean canMakeUnique(V record);

	Task taskMakeUnique(V record);

	Task taskAddAll(Collection<? extends V> records);

	/** @return the task that removes the first records and adds the second */
	Task taskRemoveAll(List<V> removed, List<V> added);
}
