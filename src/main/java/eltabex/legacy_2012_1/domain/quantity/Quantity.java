package eltabex.legacy_2012_1.domain.quantity;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import eltabex.domain.quantity.QuantityType;
import eltabex.legacy_2012_1.domain.IPyroObject;

/**
 * An FDS output quantity of a 2012.1 model, by its FDS name; one instance per name, so
 * quantities compare by reference.
 */
public final class Quantity implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * Guarded by the class lock that get holds.
	 */
	private static final Map<String, Quantity> s_byName = new HashMap<>();

	/** The FDS name, e.g. TEMPERATURE. */
	public final String name;

	/*
	 * The category (such as Species), phase and output types are those of the current quantity of
	 * that name; null, null and none for a name it does not know.
	 */
	public final transient String category;
	public final transient QuantityType quantityType;
	/** The output types the quantity allows, as bits. */
	public final transient int outputTypes;

	private Quantity(String name)
	{
		this.name = name;
		eltabex.domain.quantity.Quantity current = null;
		// If two current quantities share the name, the last one wins.
		for (eltabex.domain.quantity.Quantity q : eltabex.domain.quantity.Quantity.values())
			if (q.name.equals(name))
				current = q;
		category = current != null ? current.category : null;
		quantityType = current != null ? current.quantityType : null;
		outputTypes = current != null ? current.outputTypes : 0;
	}

	/** @return the quantity of the given FDS name */
	public static synchronized Quantity get(String name)
	{
		// This is synchronized, so two threads asking for a new name still get one instance.
		return s_byName.computeIfAbsent(name, Quantity::new);
	}

	/** @return an output's reference to the quantity itself */
	public static IQuantity ref(Quantity quantity)
	{
		return new StaticQuantity(quantity);
	}

	/** @return an output's reference to the quantity measured on the given objects */
	public static IQuantity ref(Quantity quantity, IPyroObject... objects)
	{
		return new ObjectQuantity<IPyroObject>(quantity, objects);
	}

	/**
	 * Deserialization returns the shared instance for the name. Its transient fields come from the
	 * current quantities, not from the stream.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		return get(name);
	}
}
