package eltabex.domain.controls;

import eltabex.Intl;

/**
 * <code>x == y</code>
 */
public class IntEqualOp extends AIntCompareOp {

    static final long serialVersionUID = 1L;

    /**
     * Constructs an equality check.
     *
     * @param rhs the right-hand-side operand used for comparison
     */
    public IntEqualOp(int rhs) {
        super(rhs);
    }

    protected String getDefaultName() {
        return Intl.intl("equal_to");
    }

    public boolean equals(Object obj) {
        // Requiring this exact operator type keeps an equality check from matching a different
        // comparison with the same operand.
        return (obj instanceof IntEqualOp) && super.equals(obj);
    }

    public int hashCode() {
        // The constant separates this operator's hash from the other integer comparisons with the
        // same operand.
        return super.hashCode() + 210079;
    }

    public boolean isEquiv(Object obj) {
        return equals(obj);
    }
}
