package eltabex.legacy_2012_1.domain.hvac;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;

/**
 * Base of the HVAC components of a 2012.1 model: the record's fields by FDS name; fields may hold
 * other records, which are its dependencies.
 */
public abstract class HvacComponent extends NamedPyroObject
{
	static final long serialVersionUID = 1L;

	/**
	 * Insertion order is kept. Setting a field again keeps its first place.
	 */
	private LinkedHashMap<String, Object> d_props = new LinkedHashMap<>();

	protected HvacComponent(String name)
	{
		super(name);
	}

	/** @return the fields, in the order set */
	public Map<String, Object> getProps()
	{
		// This returns the map itself, not a copy.
		return d_props;
	}

	public Object getProp(String name)
	{
		return d_props.get(name);
	}

	public void setProp(String name, Object value)
	{
		d_props.put(name, value);
		changedEvt();
	}

	/** Adds the record or records held by a field to the dependencies. */
	protected void addDep(DepList list, String prop)
	{
		Object val = getProp(prop);
		// A collection field adds all its elements. Any other value that is not a record adds
		// nothing.
		if (val instanceof Collection)
			list.add(DLink.WEAK, (Collection<?>) val);
		else if (val instanceof IPyroObject)
			list.add(DLink.WEAK, val);
	}

	@Override
	public Object clone()
	{
		HvacComponent rv = (HvacComponent) super.clone();
		// The map is copied so the clone's fields change apart from the original's. The values
		// themselves are shared.
		rv.d_props = new LinkedHashMap<>(d_props);
		return rv;
	}
}
