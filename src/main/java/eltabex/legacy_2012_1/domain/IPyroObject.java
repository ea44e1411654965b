package eltabex.legacy_2012_1.domain;

import java.io.Serializable;
import java.util.Collection;

import eltabex.legacy_2012_1.PyroMod;

/**
 * An object of a 2012.1 model: it belongs to a model (its domain) and to a parent, and may hold
 * members.
 */
public interface IPyroObject extends Serializable, Cloneable
{
	Collection<? extends IPyroObject> getMembers();

	PyroMod getDomain();

	void setDomain(PyroMod domain);

	/**
	 * Sets model and parent together. Composite passes itself as parent, and Serialized passes the
	 * model.
	 */
	void setDomain(PyroMod domain, IPyroObject parent);

	IPyroObject getParent();

	boolean changedEvt(Object... changes);

	boolean isMixFracOnly();

	boolean invokesMixFrac();

	boolean isEnabled();

	void setEnabled(boolean enabled);

	Object clone();
}
