package eltabex.legacy_2012_1.domain.quantity;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An FDS output quantity of a 2012.1 model, by its FDS name; one instance per name, so
 * quantities compare by reference.
 */
public final class Quantity implements Serializable
{
	static final long serialVersionUID = 1L;

	private static final Map<String, Quantity> s_byName = new HashMap<>();

	/** The FDS name, e.g. TEMPERATURE. */
	public final String name;

	/** The category, such as Species, as the current quantity of that name has it; null if none. */
	public final transient String category;

	private Quantity(String name)
	{
		this.name = name;
		String category = null;
		for (eltabex.domain.quantity.Quantity q : eltabex.domain.quantity.Quantity.values())
			if (q.name.equals(name))
				category = q.category;
		this.category = category;
	}

	/** @return the quantity of the given FDS name */
	public static synchronized Quantity get(String name)
	{
		return s_byName.computeIfAbsent(name, Quantity::new);
	}

	/** @return an output's reference to the quantity itself */
	public static IQuantity ref(Quantity quantity)
	{
		return new StaticQuantity(quantity);
	}

	private Object readResolve() throws ObjectStreamException
	{
		return get(name);
	}
}
