/*
 * Logical OR over the inherited logic inputs. It counts as a wire below two connections; for
 * example, a single input gives 1 < 2, so Util.deleteWires may bypass it.
 */
package eltabex.domain.controls;

import eltabex.Intl;

/**
 * <code>x || y</code>
 */
public class OrOp extends ALogicOp {
    static final long serialVersionUID = 1L;

    public boolean equals(Object obj) {
        return (obj instanceof OrOp) && super.equals(obj);
    }

    public int hashCode() {
        return super.hashCode() + 137567;
    }

    public boolean isEquiv(Object obj) {
        return equals(obj);
    }

    protected String getDefaultName() {
        return Intl.intl("or");
    }

    public boolean isWire() {
        return getInputPin().getConnections().size() < 2;
    }
}
