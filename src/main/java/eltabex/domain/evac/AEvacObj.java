/*
 * Gives each evacuation record a name plus an insertion-ordered map of FDS field values. setProp
 * skips both the write and the change event when the field already holds an equal value.
 * Subclasses fill defaults directly through getProps, without events. clone copies the map so the
 * copy's fields can change independently.
 */
package eltabex.domain.evac;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import eltabex.domain.NamedPyroObject;

/**
 * Base of the evacuation records: a name and the record's FDS fields.
 */
public abstract class AEvacObj extends NamedPyroObject implements IEvacObj {
	static final long serialVersionUID = 1L;

	private LinkedHashMap<String, Object> d_props = new LinkedHashMap<>();

	protected AEvacObj(String name) {
		super(name);
	}

	@Override
	public Object getProp(String name) {
		return d_props.get(name);
	}

	@Override
	public void setProp(String name, Object value) {
		// containsKey is needed because get returns null both for a missing field and for one set
		// to null; setting null on an absent field still stores it and fires.
		if (Objects.equals(d_props.get(name), value) && d_props.containsKey(name))
			return;
		d_props.put(name, value);
		changedEvt();
	}

	@Override
	public Collection<String> getPropNames() {
		// A read-only view in insertion order; it reflects later additions.
		return Collections.unmodifiableSet(d_props.keySet());
	}

	protected Map<String, Object> getProps() {
		return d_props;
	}

	@Override
	public AEvacObj clone() {
		AEvacObj rv = (AEvacObj) super.clone();
		// Copies the map so edits on the clone leave this object's fields unchanged; the values
		// themselves are not copied.
		rv.d_props = new LinkedHashMap<>(d_props);
		return rv;
	}

	@Override
	public boolean equals(Object o) {
		// Requires the exact same class, so a Door and an Exit with identical fields are not
		// equal.
		return o == this || o != null && o.getClass() == getClass() && super.equals(o) && d_props.equals(((AEvacObj) o).d_props);
	}
}
