package eltabex.domain;

import java.util.Objects;
import java.util.function.Function;

/**
 * The value of one property over a set of objects: uniform (one value, possibly null),
 * non-uniform (the objects differ) or not supported (no object has it).
 */
public final class Property<T> {

	private enum State { UNIFORM, NON_UNIFORM, NOT_SUPPORTED }

	/**
	 * These states carry no value and so no type, so one shared object serves every T through the
	 * unchecked casts below.
	 */
	private static final Property<?> NON_UNIFORM = new Property<>(State.NON_UNIFORM, null);
	private static final Property<?> NOT_SUPPORTED = new Property<>(State.NOT_SUPPORTED, null);

	private final State d_state;
	private final T d_value;

	private Property(State state, T value) {
		d_state = state;
		d_value = value;
	}

	/** A uniform value, which may be null. */
	public static <T> Property<T> of(T value) {
		return new Property<>(State.UNIFORM, value);
	}

	/** A uniform value, or non-uniform when value is null (e.g. a field left blank). */
	public static <T> Property<T> ofNullable(T value) {
		// Unlike of, a null here means the objects differ, not that they share a null.
		return value == null ? nonUniform() : of(value);
	}

	public static <T> Property<T> nonUniform() {
		return (Property<T>) NON_UNIFORM;
	}

	public static <T> Property<T> notSupported() {
		return (Property<T>) NOT_SUPPORTED;
	}

	public boolean isUniform() {
		return d_state == State.UNIFORM;
	}

	public boolean isSupported() {
		return d_state != State.NOT_SUPPORTED;
	}

	/** The uniform value; null when not uniform. */
	public T get() {
		return d_value;
	}

	/** The property with f applied to a (non-null) uniform value; other states carry over. */
	public <R> Property<R> map(Function<? super T, ? extends R> f) {
		// Non-uniform and unsupported hold no value, so the same instance is reused under the new
		// type.
		if (!isUniform())
			return (Property<R>) this;
		// A uniform null stays a uniform null; f is never called with null.
		return of(d_value == null ? null : f.apply(d_value));
	}

	public T orElse(T other) {
		// A uniform null returns null, not other.
		return isUniform() ? d_value : other;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Property && ((Property<?>) o).d_state == d_state && Objects.equals(((Property<?>) o).d_value, d_value);
	}

	@Override
	public int hashCode() {
		return d_state.hashCode() * 31 + Objects.hashCode(d_value);
	}

	@Override
	public String toString() {
		// The value when uniform, otherwise the state name, e.g. NON_UNIFORM.
		return isUniform() ? String.valueOf(d_value) : d_state.toString();
	}
}
