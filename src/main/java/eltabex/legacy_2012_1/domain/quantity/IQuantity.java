package eltabex.legacy_2012_1.domain.quantity;

/** A quantity an output of a 2012.1 model measures, as the output refers to it. */
public interface IQuantity
{
	/**
	 * Quantities are shared per FDS name, so results compare by reference.
	 */
	Quantity get();

	String getDescription();
}
