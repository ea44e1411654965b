package eltabex.domain;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable set of FDS fields that EltaBex does not model itself (key to rendered value), kept
 * with a record so they are written back on export.
 */
public final class CustomFDSProps implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * One shared empty instance; get, union and readResolve map every empty set of properties to
	 * it.
	 */
	public static final CustomFDSProps EMPTY = new CustomFDSProps(Collections.emptyMap());

	private final Map<String, String> d_props;

	private CustomFDSProps(Map<String, String> props) {
		d_props = props;
	}

	/** Returns the properties for the map (copied), or {@link #EMPTY} when it holds none. */
	public static CustomFDSProps get(Map<String, String> props) {
		// Null counts as empty.
		if (props == null || props.isEmpty())
			return EMPTY;
		// Copies first, so later changes to the caller's map never reach this object;
		// LinkedHashMap keeps the caller's iteration order.
		return new CustomFDSProps(Collections.unmodifiableMap(new LinkedHashMap<>(props)));
	}

	/** All properties of a and b; where both hold a key, the value of b wins. */
	public static CustomFDSProps union(CustomFDSProps a, CustomFDSProps b) {
		// Null counts as empty; when one side is empty the other is returned unchanged, with no
		// copy.
		if (a == null || a.isEmpty())
			return b == null ? EMPTY : b;
		if (b == null || b.isEmpty())
			return a;
		// Putting b after a lets b's values win on shared keys, while those keys keep their
		// position from a.
		Map<String, String> all = new LinkedHashMap<>(a.d_props);
		all.putAll(b.d_props);
		return get(all);
	}

	/** The properties in insertion order; not modifiable. */
	public Map<String, String> getProps() {
		return d_props;
	}

	public boolean isEmpty() {
		return d_props.isEmpty();
	}

	private Object readResolve() {
		// An empty set read back from a stream collapses to EMPTY.
		return d_props.isEmpty() ? EMPTY : this;
	}

	@Override
	public boolean equals(Object o) {
		return o == this || o instanceof CustomFDSProps && d_props.equals(((CustomFDSProps) o).d_props);
	}

	@Override
	public int hashCode() {
		return d_props.hashCode();
	}

	@Override
	public String toString() {
		return d_props.toString();
	}
}
