package eltabex.domain;

import java.io.Serializable;

import eltabex.PyroMod;

/**
 * A record of the EltaBex model: it lives in a domain (the PyroMod mediator), has a parent in the
 * model tree, fires change events and may hold member records.
 */
public interface IPyroObject<D extends PyroMod> extends IPyroMembers, Serializable, Cloneable {

	D getDomain();

	void setDomain(D domain);

	/** Attaches this object (and its members) to a domain under the given parent, or detaches it when domain is null. */
	void setDomain(D domain, IPyroObject parent);

	IPyroObject getParent();

	boolean changedEvt(Object... evt);

	boolean isEnabled();

	void setEnabled(boolean enable);

	/**
	 * Declaring clone here makes it public, so callers can copy any object through this interface.
	 */
	Object clone();

	/** True if o holds the same data as this object. */
	boolean isEquiv(Object o);
}
