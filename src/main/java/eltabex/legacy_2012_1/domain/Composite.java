package eltabex.legacy_2012_1.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import eltabex.legacy_2012_1.PyroMod;

/**
 * A named list of objects of a 2012.1 model (a group, or the list of one kind of records).
 */
public class Composite<T extends IPyroObject> extends NamedPyroObject implements Iterable<T>
{
	static final long serialVersionUID = 1L;

	/**
	 * Members keep their insertion order, and add does not reject duplicates.
	 */
	private final List<T> d_children = new ArrayList<>();

	public Composite(String name)
	{
		super(name);
	}

	@Override
	public Collection<T> getMembers()
	{
		return Collections.unmodifiableList(d_children);
	}

	@Override
	public Iterator<T> iterator()
	{
		return getMembers().iterator();
	}

	public int size()
	{
		return d_children.size();
	}

	public void add(T child)
	{
		d_children.add(child);
		// The child is in the list before its domain and parent are set, and both happen before
		// the added event.
		child.setDomain(getDomain(), this);
		addedEvt(child);
	}

	public boolean remove(T child)
	{
		// For an object that is not a member, nothing is detached and no event is raised.
		if (!d_children.remove(child))
			return false;
		// A removed child leaves the model and has no parent.
		child.setDomain(null, null);
		removedEvt(child);
		return true;
	}

	/** @return the member with the given name, null if none */
	public T get(String name)
	{
		for (T child : d_children) {
			// Unnamed members are skipped and the first match in insertion order wins. A null name
			// throws.
			if (child instanceof INamed && name.equals(((INamed) child).getName()))
				return child;
		}
		return null;
	}

	/** @return every object of the given type in this composite and its sub-composites */
	public <U> List<U> flatten(Class<U> type)
	{
		// The result is a new list, so callers may change it. This composite itself is not in it,
		// only its members and their members.
		return new ArrayList<>(Hierarchy.flatten(d_children, type));
	}

	@Override
	public void setDomain(PyroMod domain, IPyroObject parent)
	{
		super.setDomain(domain, parent);
		// Members follow the composite into the new model and keep it as their parent.
		for (T child : d_children)
			child.setDomain(domain, this);
	}

	/** A property of one kind of object that a choice menu sets on many objects at once. */
	public interface IObjectProp extends Serializable
	{
	}

	/** Base of the properties of objects of type {@code O} with values of type {@code V}. */
	public abstract static class AObjectProp<O, V> implements IObjectProp
	{
		private static final long serialVersionUID = 1L;

		protected final Class<O> d_objClass;

		protected AObjectProp(Class<O> objClass)
		{
			d_objClass = objClass;
		}

		public abstract void set(O obj, V value);

		/**
		 * Returns Object rather than V, so a read value needs a cast.
		 */
		public abstract Object get(O obj);
	}
}
