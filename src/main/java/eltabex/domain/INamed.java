package eltabex.domain;

/**
 * A record with a name; names of one kind are kept unique by the domain's name generators.
 */
public interface INamed extends IPyroObject {

	String getName();

	void setName(String name);
}
