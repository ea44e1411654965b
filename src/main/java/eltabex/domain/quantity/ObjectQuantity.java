/*
 * Ties a quantity to an ordered array of specific objects. Two instances are equal only when the
 * superclass matches and the arrays match element by element, in order. The hash adds each
 * object's identity hash to the superclass hash, and the description lists the object names after
 * the category.
 */
package eltabex.domain.quantity;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

import eltabex.domain.IPyroObject;
import eltabex.util.Util;

/**
 * Superclass of distinctly-identified categories of quantities, which match by specific objects involved in the quantity.
 */
public class ObjectQuantity<T extends IPyroObject> extends StaticQuantity {
    static final long serialVersionUID = 1;

	public final T[] objects;

	/**
	 * The varargs array is kept as given, so later changes to it show in equality, hash and
	 * description.
	 */
	protected ObjectQuantity(final Quantity quantity, final T ... objects) {
		super(quantity);
		this.objects = objects;
	}
	
	@Override
    public int hashCode() {
		int hash = 7811919 + super.hashCode();
		// Addition ignores order, so objects A, B and B, A hash the same even though equals
		// compares them in order.
		for (final IPyroObject o : objects)
			hash += System.identityHashCode(o);
		return hash;
	}
	
	@SuppressFBWarnings("EQ_CHECK_FOR_OPERAND_NOT_COMPATIBLE_WITH_THIS")
    @Override @SuppressWarnings({ "unchecked", "boxing" })
	public boolean equals(final Object obj) {
		assert(!(obj instanceof Quantity)) : "ObjectQuantity should not be directly compared to Quantity.";
		return (obj == this)
			|| ((obj instanceof ObjectQuantity<?>)
				&& super.equals(obj)
				&& Arrays.equals(((ObjectQuantity<?>)obj).objects, objects));
	}
	
	@Override
    public String getDescription() {
		final StringBuffer sb = new StringBuffer();
		for (final IPyroObject obj : objects) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(Util.getName(obj));
		}
		// For objects named A and B this yields "[category: A, B]" followed by the superclass
		// description.
		return String.format("[%1$s: %2$s] %3$s", quantity.category, sb.toString(), super.getDescription());
	}
	@Override
    public String toString() {
		return getDescription();
	}

}
