package eltabex.domain.quantity;

import java.io.Serializable;

/**
 * A quantity FDS can output, possibly bound to model objects (a species, a duct...) of type T.
 */
public interface IQuantity<T> extends Serializable
	{
	/** The kind of quantity. */
	Quantity get();

	/** Text shown to the user. */
	String getDescription();
	}
