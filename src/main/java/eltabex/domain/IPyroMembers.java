package eltabex.domain;

import java.util.Collection;

/**
 * The member access of {@link IPyroObject}; kept out of the generic interface so that raw uses of
 * IPyroObject still see the member type.
 */
public interface IPyroMembers {

	/** The direct members (children) of this object, in order, typed as the caller needs. */
	<T extends IPyroObject> Collection<T> getMembers();
}
