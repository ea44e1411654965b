/*
 * Pairs a Quantity with an array of IPyroObject items, extending StaticQuantity so that equality,
 * hashing and the description also cover those objects. equals first defers to the parent's
 * quantity check and then compares the arrays element by element, while getDescription wraps the
 * parent's text.
 */
package eltabex.legacy_2012_1.domain.quantity;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.util.Util;

public class ObjectQuantity<T extends IPyroObject> extends StaticQuantity{

    static final long serialVersionUID = 1L;

    public final T[] objects;

    /**
     * The varargs array is stored as passed, without a copy.
     */
    protected ObjectQuantity(Quantity quantity, T ... objects) {
        super(quantity);
        this.objects = objects;
    }

    @Override
    public int hashCode(){
        // The identity hashes are summed, so the total does not depend on element order.
        int hash = 7811919 + super.hashCode();

        for (IPyroObject obj : objects){
            hash += System.identityHashCode(obj);
        }

        return hash;
    }

    @Override
    @SuppressFBWarnings("EQ_CHECK_FOR_OPERAND_NOT_COMPATIBLE_WITH_THIS")
    public boolean equals(Object o){
        assert !(o instanceof Quantity) : "ObjectQuantity should not be directly compared to Quantity.";

        // Arrays.equals is order-sensitive and treats two empty arrays as equal.
        return o == this ||
                (o instanceof ObjectQuantity) &&
                super.equals(o) &&
                Arrays.equals(((ObjectQuantity)o).objects, objects);

    }

    @Override
    public String getDescription(){
        StringBuffer listDesc = new StringBuffer();

        for (IPyroObject obj : objects){
            if (listDesc.length() > 0){
                listDesc.append(", ");
            }

            listDesc.append(Util.getName(obj));
        }

        // With category C, object names A and B, and quantity name N, this yields "[C: A, B] N".
        return String.format("[%1$s: %2$s] %3$s",
                   quantity.category,
                   listDesc.toString(),
                   super.getDescription());
    }

    @Override
    public String toString(){
        return getDescription();
    }
}
