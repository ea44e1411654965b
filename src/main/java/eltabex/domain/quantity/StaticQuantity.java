package eltabex.domain.quantity;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

/*
 * A StaticQuantity is a IQuantity implementation representing a single wrapped Quantity regardless of the Quantity's implementation.
 *
 * StaticQuantity should never be directly compared to a Quantity object.
 */
public class StaticQuantity implements IQuantity	, Serializable
	{
	static final long serialVersionUID = 1L;

	protected StaticQuantity(Quantity quantity)
		{
		this.quantity = quantity;
		}
	/**
	 * Offset by a constant so the hash differs from that of the wrapped Quantity alone.
	 */
	@Override
	public int hashCode()
		{
		return 359660259 + quantity.hashCode();
		}
	@Override
	@SuppressFBWarnings(value={"EQ_CHECK_FOR_OPERAND_NOT_COMPATIBLE_WITH_THIS"})
	public boolean equals(Object o2)
		{
		//recall a StaticQuantity should never be directly compared to a Quantity
		assert(!(o2 instanceof Quantity)): "StaticQuantity should not be directly compared to Quantity.";
		// Equality is identity of the wrapped Quantity, which keeps equals consistent with
		// hashCode as long as Quantity uses its identity hash.
		return o2==this || (o2 instanceof StaticQuantity && ((StaticQuantity)o2).quantity==quantity);
		}
	@Override
	public Quantity get()
		{
		return quantity;
		}
	@Override
	public String getDescription()
		{
		return quantity.name;
		}
	@Override
	public String toString()
		{
		return getDescription();
		}
	public final Quantity quantity;
	}
