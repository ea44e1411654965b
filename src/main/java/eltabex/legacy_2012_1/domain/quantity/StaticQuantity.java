/*
 * Wraps a single Quantity as an IQuantity whose get returns that same instance, with equality
 * keyed to which Quantity instance is wrapped.
 */
package eltabex.legacy_2012_1.domain.quantity;

import java.io.Serializable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Represents a static, non-dynamic value.  This class should not be compared directly to Quantity objects because it
 * wraps these quantities.
 */
public class StaticQuantity implements IQuantity, Serializable{

    static final long serialVersionUID = 1L;

    public final Quantity quantity;

    protected StaticQuantity(Quantity quantity) {
        this.quantity = quantity;
    }

    @Override
    public int hashCode(){
        return 359660259 + this.quantity.hashCode();
    }

    @Override
    @SuppressFBWarnings("EQ_CHECK_FOR_OPERAND_NOT_COMPATIBLE_WITH_THIS")
    public boolean equals(Object o){
        // The assert runs only when assertions are enabled; otherwise a Quantity argument fails
        // the instanceof test and yields false.
        assert !(o instanceof Quantity) : "StaticQuantity should not be directly compared to Quantity.";

        // The wrapped quantity is compared by reference, so two wrappers are equal only when they
        // hold the same Quantity instance.
        return o == this ||
                (o instanceof StaticQuantity) &&
                ((StaticQuantity)o).quantity == this.quantity;
    }

    @Override
    public Quantity get(){
        return this.quantity;
    }

    @Override
    public String getDescription(){
        return quantity.name;
    }

    @Override
    public String toString(){
        return getDescription();
    }
}
