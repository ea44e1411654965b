package eltabex.legacy_2006_2.domain;

/** An object of a 2006.2 model. */
public interface IPyroObject
{
	/** @return the kind of object, as shown to the user */
	String getTypeDescription();
}
