/*
 * Pairs a value with a TimeFunction and gives the pair value-based equality and hashing over both
 * parts.
 */
package eltabex.domain;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

public class TimeBasedValue<ValType> implements Serializable, Cloneable {
	static final long serialVersionUID = 1;

	public final ValType val;
	public final TimeFunction func;
	
	public TimeBasedValue(ValType val, TimeFunction func) {this.val = val; this.func = func;}

	@SuppressWarnings("unchecked")
	@Override public TimeBasedValue<ValType> clone() {
		try {
			// The copy is shallow, so the clone shares the same val and func objects; both fields
			// are final, so the pair itself cannot change.
			return (TimeBasedValue<ValType>) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	@Override public int hashCode() {
		// The hash starts at 7 and folds in val and then func, each after multiplying by 31, so
		// equal pairs produce equal hashes.
		return ((7*31 + theUtil.hashCode(val))*31 + theUtil.hashCode(func));
	}
	@Override public boolean equals(Object o) {
		if (!(o instanceof TimeBasedValue)) return false;
		TimeBasedValue<?> other = (TimeBasedValue<?>) o;
		// Null val or func is handled here as in hashCode.
		return (val == null ? other.val == null : val.equals(other.val))
				&& (func == null ? other.func == null : func.equals(other.func));
	}
}
