package eltabex.domain.controls;

import eltabex.Intl;

/**
 * <code>x < y</code>
 */
public class IntLessThanOp extends AIntCompareOp {

    static final long serialVersionUID = 1L;

    /**
     * Constructs a less-than check.
     *
     * @param rhs the right-hand-side operand used for comparison
     */
    public IntLessThanOp(int rhs) {
        super(rhs);
    }

    protected String getDefaultName() {
        return Intl.intl("less");
    }

    public boolean equals(Object obj) {
        // The type test stops a less-than check from equalling another comparison with the same
        // operand.
        return (obj instanceof IntLessThanOp) && super.equals(obj);
    }

    public int hashCode() {
        // The constant keeps hashes of different comparison operators with the same operand apart.
        return super.hashCode() + 137645455;
    }

    public boolean isEquiv(Object obj) {
        return equals(obj);
    }
}
