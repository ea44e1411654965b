package eltabex.domain.controls;

import eltabex.Intl;

/**
 * <code>x != y</code>
 */
public class IntNotEqualOp extends AIntCompareOp {

    static final long serialVersionUID = 1L;

    /**
     * Constructs a not-equality check.
     *
     * @param rhs the right-hand-side operand used for comparison
     */
    public IntNotEqualOp(int rhs) {
        super(rhs);
    }

    protected String getDefaultName() {
        return Intl.intl("not_equal_to");
    }

    public boolean equals(Object obj) {
        // The type test stops a not-equal check from equalling an equality check with the same
        // operand.
        return (obj instanceof IntNotEqualOp) && super.equals(obj);
    }

    public int hashCode() {
        // The constant keeps hashes of different comparison operators with the same operand apart.
        return super.hashCode() + 58079359;
    }

    public boolean isEquiv(Object obj) {
        return equals(obj);
    }
}
