package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;

/**
 * Base of the lists of a 2006.2 model: a record added joins the list's models, a record removed
 * leaves them.
 */
public abstract class APyroDomainManager<K, V extends Serializable> extends ADomainObject<PyroMod> implements IPyroManager<K, V>
{
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	protected boolean add(V record)
	{
		// Only ADomainObject records join the list's models. Other records pass through with
		// nothing joined.
		if (record instanceof ADomainObject) {
			for (PyroMod d : getDomains())
				((ADomainObject<PyroMod>) record).addDomain(d);
		}
		// This always returns true; subclasses decide whether the record is actually taken.
		return true;
	}

	@SuppressWarnings("unchecked")
	protected boolean remove(V record)
	{
		if (record instanceof ADomainObject) {
			for (PyroMod d : getDomains())
				((ADomainObject<PyroMod>) record).removeDomain(d);
		}
		return true;
	}

	@Override
	public boolean isEmpty()
	{
		return size() == 0;
	}

	/** @return {@code base}, or {@code base} with the first number that no record of the list has as key */
	public static String getUniqueName(IPyroManager<String, ?> list, String base)
	{
		if (!list.contains(base))
			return base;
		// Numbering starts at 2: if "Wall" is taken the result is "Wall2", then "Wall3" if that is
		// taken too.
		int i = 2;
		while (list.contains(base + i))
			i++;
		return base + i;
	}
}
