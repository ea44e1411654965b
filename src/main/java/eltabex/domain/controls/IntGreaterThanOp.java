package eltabex.domain.controls;

import eltabex.Intl;

/**
 * <code>x > y</code>
 */
public class IntGreaterThanOp extends AIntCompareOp {

    static final long serialVersionUID = 1L;

    /**
     * Constructs a greater-than check.
     *
     * @param rhs the right-hand-side operand used for comparison
     */
    public IntGreaterThanOp(int rhs) {
        super(rhs);
    }

    protected String getDefaultName() {
        return Intl.intl("greater");
    }

    public boolean equals(Object obj) {
        // The type test stops a greater-than check from equalling a less-than or equality check
        // with the same operand.
        return (obj instanceof IntGreaterThanOp) && super.equals(obj);
    }

    public int hashCode() {
        // The constant keeps hashes of different comparison operators with the same operand apart.
        return super.hashCode() + 406642;
    }

    public boolean isEquiv(Object obj) {
        return equals(obj);
    }
}
