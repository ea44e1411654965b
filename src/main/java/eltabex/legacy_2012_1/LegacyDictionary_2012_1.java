package eltabex.legacy_2012_1;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The objects of one conversion from a 2012.1 model to the current one: each 2012.1 record is
 * converted once, so records shared in the old model stay shared in the new one.
 */
public class LegacyDictionary_2012_1
{
	/**
	 * Keys match by identity, so equal but distinct records convert separately.
	 */
	private final Map<Object, Object> d_converted = new IdentityHashMap<>();

	/**
	 * @return the current object of {@code legacy}: its conversion if it is a 2012.1 record (made
	 *         on the first request), else the object itself (values both models share), or null
	 */
	public Object get(Object legacy)
	{
		if (!(legacy instanceof ILegacy_2012_1))
			return legacy;
		// containsKey rather than a null check, so a null conversion is also reused.
		if (d_converted.containsKey(legacy))
			return d_converted.get(legacy);
		// fromLegacy may call get() for other records. This record is entered only after its
		// conversion returns.
		Object converted = ((ILegacy_2012_1) legacy).fromLegacy(this);
		d_converted.put(legacy, converted);
		return converted;
	}

	/** Records the current object made for {@code legacy} by other means. */
	public void put(Object legacy, Object converted)
	{
		// Replaces any earlier entry. Calling it before get() makes get() return this object.
		d_converted.put(legacy, converted);
	}
}
