package eltabex.domain.evac;

import java.util.Collection;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

/**
 * An FDS+EVAC record (PERS, EXIT, DOOR, ENTR, CORR, EVAC, EVHO, EVSS) of older models, kept as
 * its FDS fields so that it can be written back out.
 */
public interface IEvacObj extends IPyroObject, INamed {

	/** The FDS record type, e.g. "EXIT". */
	String getFDSType();

	/** The value of an FDS field, or null when not set. */
	Object getProp(String name);

	/**
	 * In AEvacObj a null value still marks the field as set, so it appears in getPropNames.
	 */
	void setProp(String name, Object value);

	/** The fields that are set, in the order they were set. */
	Collection<String> getPropNames();
}
