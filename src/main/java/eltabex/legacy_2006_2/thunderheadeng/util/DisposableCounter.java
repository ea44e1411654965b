package eltabex.legacy_2006_2.thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import thunderheadeng.util.Disposable;

/**
 * For simple reference-counting of disposables
 */
public class DisposableCounter implements Serializable, Cloneable {

	/**
	 * Serialized form holds no fields, because the count is transient and rebuilt on read.
	 */
	static final long serialVersionUID = 1L;
	
	/**
	 * If zero, then dispose() is called.
	 */
	private transient int d_numReferences = 1;

	/**
	 * Increment reference count.
	 * @param d
	 */
	public void acquire(Disposable d) {
		d_numReferences++;
	}

	/**
	 * Decrement reference count.
	 * @param d
	 */
	public void release(Disposable d) {
		d_numReferences--;
		// Since the count starts at 1, one release without a matching acquire disposes; every
		// further release calls dispose again.
		if (d_numReferences <= 0) {
			d.dispose();
		}
	}

	/**
	 * Clones to create more copies
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		
		DisposableCounter copy = (DisposableCounter)super.clone();

		// super.clone() copied the original's count, so the copy starts its own count at 1 instead
		// of sharing references it never acquired.
		copy.d_numReferences = 1;
		
		return copy;
	}

	/**
	 * Java serialization: make sure # of refs is reset.
	 * @param s
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		
		s.defaultReadObject();

		// Transient fields come back as 0, so the count is restored to the one implicit reference
		// a new instance starts with.
		d_numReferences = 1;
	}
}
